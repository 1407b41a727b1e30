package com.welredor.queryengine.state

import kotlinx.serialization.Serializable

@Serializable
data class StateNode(val commands: PrimitiveCommands?, val payload: StatePayload) {
    /**
     * Only the payload decides. Commands alone never make a node non-empty.
     */
    fun isEmpty(): Boolean = payload.isEmpty()

    /** Strips primitive commands from this node and from every state nested in its payload. */
    fun clean(): StateNode = StateNode(null, payload.clean())

    fun withPrimitiveCommands(cmds: PrimitiveCommands?): StateNode = copy(commands = cmds)
}

/* Stand-in for AgentWeb's DefaultWebClient: only the option that this app passes. */
package com.just.agentweb

class DefaultWebClient {
    enum class OpenOtherPageWays { ASK }
}

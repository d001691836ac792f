package cn.brirarex.prismera.data

/**
 * [ApiClient] 抛出的接口错误；[message] 为可直接展示给用户的中文说明。
 *
 * Not an IOException, so ApiClient's IOException branch never rewraps it.
 */
sealed class ApiError(message: String) : Exception(message) {
    /** 网络异常（连接失败、超时等）；[message] 由调用方给出。 */
    class Network(message: String) : ApiError(message)

    /** HTTP 状态码非 2xx。 */
    class Http(val code: Int) : ApiError("服务器响应异常（HTTP $code）")

    /** 响应为空或无法解析。 */
    class InvalidResponse : ApiError("服务器返回的数据无法解析")

    /**
     * 服务端返回失败（`succeed != "1"`），携带其 `msg_debug`。
     *
     * The server's text is the message as is, so callers can match on it (e.g. 不可见); a
     * missing or blank one falls back to a generic text.
     */
    class Server(val msgDebug: String?) : ApiError(msgDebug?.takeIf { it.isNotBlank() } ?: "服务器返回错误")
}

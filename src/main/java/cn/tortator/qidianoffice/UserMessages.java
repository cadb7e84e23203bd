/*
 * Turns raw error text into a short user-facing message by testing it against ordered rules, where
 * the first rule that matches wins. Text that trips no rule is returned trimmed.
 */
package cn.tortator.qidianoffice;

import java.util.Locale;

/** Maps raw error text to messages that are safe to show to users. */
final class UserMessages {
    static final String UNAVAILABLE = "创作服务暂时不可用，请稍后再试。";
    static final String RETRY = "暂时无法完成此操作，请稍后重试。";

    static String error(Exception e) {
        return error(e == null ? null : e.getMessage());
    }

    /**
     * Order matters. A message starting with the payment-channel prefix is mapped even if it is
     * long or technical. The internal-term check runs before the network check, so
     * "java.net.SocketTimeoutException" maps to UNAVAILABLE, not to the connection message.
     */
    static String error(String raw) {
        if (raw == null || raw.trim().isEmpty()) return RETRY;
        String m = raw.trim();
        String lower = m.toLowerCase(Locale.ROOT);
        if (m.startsWith("支付通道")) return "支付服务暂不可用，请稍后再试。";
        if (m.length() > 240) return RETRY;
        // (?s) lets the dot span line breaks, so a multi-line stack trace still matches;
        // lowercasing makes the Latin keywords case-insensitive.
        if (lower.matches("(?s).*(deepseek|豆包|火山|codex|claude|api|token|模型|服务商|供应商|sk-[a-z0-9]|密钥|未配置|配置未完成|鉴权|模型未|模型服务|模型连接|模型响应|模型繁忙|模型调用|调用费用|调用上限|未接入|数据库|sqlite|json|http://|https://|java\\.|javax\\.|exception|traceback|stacktrace|服务器返回无效|响应格式|接口不存在|x-office-csrf|csrf|gateway).*")) {
            return UNAVAILABLE;
        }
        if (lower.matches("(?s).*(timeout|timed out|connection refused|connection reset|unable to resolve|unknownhost|network is unreachable|failed to connect|ssl|tls).*")) {
            return "连接暂时中断，请稍后重试。";
        }
        if (m.contains("请使用JSON") || m.contains("不支持的方法") || m.contains("缺少有效的提交编号")) {
            return RETRY;
        }

        if (m.contains("尚未开放") || m.contains("暂未开放")) {
            return "暂未开放新用户注册，请稍后再来。";
        }
        if (m.contains("公开注册")) return "暂未开放新用户注册，请稍后再来。";
        // Any run of four Latin letters, such as leftover English like "Bad request", falls back
        // to RETRY. Chinese text that passed the checks above is returned as it is.
        if (lower.matches("(?s).*[a-z]{4,}.*")) return RETRY;
        return m;
    }
}

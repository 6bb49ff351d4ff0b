/*
 * Builds download URLs for stored files. genFullUrl turns a relative file-service path into an
 * absolute one under the current request's client context path. genDisposableUrl appends form,
 * permission-item and random token parameters to such a URL.
 */
package kd.hr.hrcs.common.util;

import java.util.UUID;

import kd.bos.context.RequestContext;

/**
 * 附件下载地址
 */
public final class AttachmentUtil {
    private AttachmentUtil() {
    }

    /**
     * 文件服务地址补全为带客户端上下文路径的完整地址
     */
    public static String genFullUrl(String url) {
        // Null URLs and URLs that are already absolute http(s) pass through unchanged, as does any
        // URL when the request gives no base path.
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String base = RequestContext.get().getClientFullContextPath();
        if (base == null) {
            return url;
        }
        return base.endsWith("/") || url.startsWith("/") ? base + url : base + "/" + url;
    }

    /**
     * 绑定表单与权限项的一次性下载地址
     */
    public static String genDisposableUrl(String fullUrl, String formId, String permItemId) {
        // Uses & when the URL already has a query string; the token is a fresh random UUID with
        // its dashes removed, so each call yields a different URL.
        return fullUrl + (fullUrl.contains("?") ? "&" : "?") + "formId=" + formId + "&permItemId=" + permItemId
                + "&token=" + UUID.randomUUID().toString().replace("-", "");
    }
}

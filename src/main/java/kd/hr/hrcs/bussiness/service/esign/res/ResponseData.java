/*
 * Immutable result of a provider call: a fail flag and the provider's message, both set once in
 * the constructor.
 */
package kd.hr.hrcs.bussiness.service.esign.res;

/**
 * 电子签服务商接口的调用结果。
 */
public class ResponseData {
    private final boolean fail;
    private final String msg;

    public ResponseData(boolean fail, String msg) {
        this.fail = fail;
        this.msg = msg;
    }

    public boolean isFail() {
        return fail;
    }

    public String getMsg() {
        return msg;
    }
}

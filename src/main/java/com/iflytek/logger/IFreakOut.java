package com.iflytek.logger;

/**
 * 未捕获异常的处理器.
 */
public interface IFreakOut {
    /**
     * @return 已处理时返回true
     */
    boolean handle(Throwable ex);
}

package kd.wtc.wtpm.business.signcard.validator;

/**
 * 补签校验服务：先初始化校验所需数据，再逐项校验
 */
public interface ISupSignCheckService {

    /**
     * 构造校验需要的信息
     */
    void init();

    /**
     * 校验，全部通过时返回true
     */
    boolean check();
}

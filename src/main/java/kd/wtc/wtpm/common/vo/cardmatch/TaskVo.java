package kd.wtc.wtpm.common.vo.cardmatch;

/**
 * 任务信息基类，由匹配服务的准备步骤返回
 */
public class TaskVo {
}

/*
 * Scheduled entry point of the automatic supplementary cards for joiners and leavers: the
 * schedule's parameters go to SignCardService as they are.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * @Description 入离职自动补签定时任务
 */
public class AutoSignApplyTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        new SignCardService().startAutoSignApplyScheduledTaskByParam(map);
    }
}

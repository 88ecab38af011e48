/*
 * Base of the supplementary-sign bill jobs. BillJobDispatchService runs a job by class name with
 * its typed param; the scheduler runs it with a map, which holds the param under "bill_params".
 */
package kd.wtc.wtpm.business.signcard.job;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.vo.suppleapply.AdDispatchTaskParam;

public abstract class AdBillTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        executeTask(requestContext, SignCardCommonService.getTaskParamObj(map));
    }

    public abstract void executeTask(RequestContext requestContext, AdDispatchTaskParam param) throws KDException;
}

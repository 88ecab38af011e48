/*
 * Scheduled entry point for card matching: it drops null and empty-string values from the schedule
 * parameters and then chooses between a parameterised run and the default scheduled run of
 * SignCardService. A negative matchDays skips the run entirely. Any exception is logged and
 * rethrown as KDBizException, so the scheduler sees the failure.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * @Description 取卡匹配定时任务
 */
public class CardMatchTask extends AbstractTask implements CardMatchConstants {

    private static final Log LOG = LogFactory.getLog(CardMatchTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            SignCardService service = new SignCardService();

            // Filtering null values first is required, because Collectors.toMap throws
            // NullPointerException on a null value.
            Map<String, Object> scheduleParam=map.entrySet().stream()
                    .filter(entry -> entry.getValue()!=null && !entry.getValue().equals(""))
                    .collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue,(v1,v2)->v1));

            Object matchDays = scheduleParam.get("matchDays");
            if (LOG.isDebugEnabled()) {
                LOG.debug("CardMatchTask.map:{}", SerializationUtils.toJsonString(map));
            }

            // If no usable parameter is left after filtering, the default scheduled match runs
            // instead.
            if (scheduleParam.size() > 0) {
                // matchDays is cast to String and parsed, so "-1" returns without matching; a
                // non-numeric or non-String value throws and ends in the catch below.
                if (matchDays != null && !matchDays.equals("")  && Integer.parseInt((String)matchDays) < 0) {
                    return;
                }
                service.startMatch(service.getTaskParam(scheduleParam));
            } else {
                service.startMatchScheduledTask();
            }

        } catch (Exception e) {
            LOG.warn("取卡匹配定时任务执行异常",e);
            // The error code is empty, and its message is the original exception's message.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

}

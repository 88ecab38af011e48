/* Stand-in for the platform's scheduler: a dispatched job runs at once, in the caller's thread and request context. */
package kd.bos.servicehelper.schedule;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;

public class ScheduleServiceHelper {

    private ScheduleServiceHelper() {
    }

    public static void dispatch(JobInfo jobInfo) {
        WTCAppContextHelper.getBean(jobInfo.getTaskClassname(), AbstractTask.class).execute(RequestContext.get(), jobInfo.getParams());
    }
}

/*
 * cardMatch looks up the CardMatchServiceImpl bean and runs its batchCardMatch with the given task
 * parameters. Both hooks here do nothing, so the real work comes from that subtype. Failures are
 * logged and thrown on to the caller.
 */
package kd.wtc.wtpm.business.cardmatch;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtpm.common.vo.cardmatch.TaskVo;

public class MatchService {

    private static final Log LOG = LogFactory.getLog(MatchService.class);

    private static final String CARD_MATCH_SERVICE = "CARD_MATCH_SERVICE";

    public void cardMatch(WTCTaskParam taskParams){
        try {
            MatchService matchService = WTCAppContextHelper.getBean(CardMatchServiceImpl.class);
            // If no bean is registered, the call returns without doing anything or logging.
            if (null == matchService) {
                return;
            }
            matchService.batchCardMatch(taskParams);

        } catch (Exception e) {
            LOG.warn("cardMatch error", e);
            throw e;
        }
    }

    protected TaskVo beforeBatchCardMatch(WTCTaskParam taskParams){
        return null;
    }

    public void batchCardMatch(WTCTaskParam taskParams) {

    }
}

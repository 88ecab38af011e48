/*
 * Handles a manually submitted match: beforeGenTask turns the string-valued form map into a
 * CardMatchTaskParam, and execute passes that to WTPMServiceHelper.executeCustomCardMatchTask. An
 * unsuccessful result is rethrown as KDException with the result's own code and message. Each
 * field is parsed on its own, and a missing or empty value simply leaves that field unset on the
 * param.
 */
package kd.wtc.wtpm.business.cardmatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchTaskParam;
import kd.sdk.wtc.wtpm.business.helper.WTPMServiceHelper;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;

/**
 *     手工提交匹配任务
 */
public class CardMatchTaskSDKGenerator extends AbstractTask {
	/**
	 * The logger is created under WTCDistributeTaskHelper's class, so this class's warnings appear
	 * under that logger's name.
	 */
	private static final Log LOG = LogFactory.getLog(WTCDistributeTaskHelper.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		CardMatchTaskParam param = beforeGenTask(requestContext,map);
        ApiResult apiResult = WTPMServiceHelper.executeCustomCardMatchTask(param);
        // A null result is treated as success; only a non-null result whose getSuccess is false
        // raises an error.
        if (null != apiResult && !apiResult.getSuccess()) {
            throw new KDException(new ErrorCode(apiResult.getErrorCode(), apiResult.getMessage()));
        }
	}
	private CardMatchTaskParam beforeGenTask(RequestContext requestContext, Map<String, Object> map) {

        CardMatchTaskParam param = new CardMatchTaskParam();
        // attOrg arrives as JSON text and only its "id" key is read, e.g. {"id":123} sets attOrgId
        // to 123; JSON without "id" leaves it unset.
        String attOrgJson = (String) map.get("attOrg");
        if(WTCStringUtils.isNotEmpty(attOrgJson)){
            JSONObject orgJson = JSON.parseObject(attOrgJson);
            if(orgJson.containsKey("id")){
                param.setAttOrgId(orgJson.getLong("id"));
            }
        }

        String startDateStr = (String) map.get("startDate");
        if (HRStringUtils.isNotEmpty(startDateStr)) {
            // Dates must use the yyyy-MM-dd pattern.
            Date startDate = WTCDateUtils.str2Date(startDateStr,"yyyy-MM-dd");

        	param.setStartDate(startDate);
        }

        String endDateStr = (String) map.get("endDate");
        if (HRStringUtils.isNotEmpty(endDateStr)) {
            Date endDate = WTCDateUtils.str2Date(endDateStr,"yyyy-MM-dd");
        	param.setEndDate(endDate);
        }

        String attFileBoIdsStr = (String) map.get("attFileBoIds");
        if(WTCStringUtils.isNotEmpty(attFileBoIdsStr)){
            try {
                // Comma-separated ids collapse into a set, so "1,2,2" yields {1,2}; an empty
                // segment or a space, as in "1,,2" or "1, 2", makes parseLong throw.
                Set<Long> attFileBoIds = Arrays.stream(attFileBoIdsStr.split(",")).map(Long::parseLong).collect(Collectors.toSet());
                param.setAttFileBoIds(attFileBoIds);
            } catch (Exception e) {
                LOG.warn("CardMatchTaskSDKGenerator.beforeGenTask getAttFileBoIds error", e );
                String msg = CardMatchKDString.attFileBoIdsInputTips();
                // Any parse failure is turned into a KDException carrying the input-format tip
                // instead of the raw exception.
                throw new KDException(new ErrorCode("fail",msg));
            }
        }

        param.setTaskDesc((String) map.get("taskDesc"));

        // The creator always comes from the request context, never from the map.
        param.setCreatorId(requestContext.getCurrUserId());

        param.setTaskType((String) map.get("taskType"));
		return param;
	}
}

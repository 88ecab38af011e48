/*
 * Reads the outcome of asynchronous bill-apply tasks from caller-named entities: task-detail rows,
 * task logs and the task row itself. The private getBillTaskResult tallies per-file detail rows
 * into success, partial, all-fail and not-run counts. showTaskResultForm opens a modal result page
 * once a task is no longer RUNNING. tempBillAllFailSetValid runs on save: it loads the tally for
 * the task id carried in the operate option. When no card succeeded, even partly, it marks the
 * first bill's list data through SupSignHelper.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.caltask.common.billapply.BillApplyTaskDetailStatus;
import kd.wtc.wtbs.business.task.common.WTCTaskBusinessStatusEnum;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtpm.business.signcard.task.BillApplyTaskFactoryService;
import kd.wtc.wtpm.vo.suppleapply.BillTaskResultVo;

/**
 * 补签申请任务相关helper
 */
public class SupSignTaskHelper {

	/**
	 * Of these fields, the tally reads only total, success, fail and matchstatus; each detail row
	 * stands for one attendance file.
	 */
	private static final String TASKDETAIL_QUERYPROP = "employee,attfile,matchstatus,total,success,fail";

	private static final String TASKLOG_QUERYPROP = "id,billno,optype,billid,org";

	private SupSignTaskHelper() {
	}

	/**
	 * 根据任务id获取任务结果
	 * 
	 * @param taskId       任务id
	 * @param taskDetailEntityId 任务结果实体id
	 */
	public static BillTaskResultVo getBillTaskResult(long taskId, String taskDetailEntityId) {
		// All detail rows with this taskid are loaded in original form.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(taskDetailEntityId);
		QFilter qFilter = new QFilter("taskid", "=", taskId);
		DynamicObject[] taskDetailArr = serviceHelper.queryOriginalArray(TASKDETAIL_QUERYPROP, qFilter.toArray());
		return getBillTaskResult(taskDetailArr);

	}

	/**
	 * 组装异步任务结果
	 */
	private static BillTaskResultVo getBillTaskResult(DynamicObject[] taskDetailArr) {
		// For an empty array none of the setters run, so the VO keeps its default field values.
		BillTaskResultVo billTaskResultVo = new BillTaskResultVo();
		// 人员档案数
		int totalAttFile = taskDetailArr.length;
		if (totalAttFile == 0) {
			return billTaskResultVo;
		}
		// 补签卡数
		int totalCard = 0;
		// 补签成功人员档案数
		int successAttFile = 0;
		// 补签成功卡
		int successCard = 0;
		// 部分补签成功人员档案数
		int partSuccessAttFile = 0;
		// 部分补签成功卡
		int partSuccessCard = 0;
		// 部分补签失败卡
		int partFailCard = 0;
		// 全部补签失败人员档案数
		int allFailAttFile = 0;
		// 全部补签失败卡
		int allFailCard = 0;
		// 未进行校验人员档案数
		int notRunAttFile = 0;
		// 未进行校验补签卡
		int notRunCard = 0;
		// Each row lands in exactly one bucket: status SUCCESS counts all its cards as successful,
		// NOTRUN counts them as not run, and any other status is split by fail versus total. For
		// example, a row with total 5, success 3, fail 2 and another status adds 3 to
		// partSuccessCard, 2 to partFailCard and 1 to partSuccessAttFile. A row with total 4 and
		// fail 4 instead adds 4 to allFailCard.
		for (DynamicObject taskDetail : taskDetailArr) {
			int total = taskDetail.getInt("total");
			int success = taskDetail.getInt("success");
			int fail = taskDetail.getInt("fail");
			String matchStatus = taskDetail.getString("matchstatus");
			// totalCard sums every row's total whatever its status, so it equals the sum of
			// successCard, notRunCard, allFailCard and the partial success/fail counts only when
			// success plus fail equals total on partial rows.
			totalCard += total;
			if (BillApplyTaskDetailStatus.SUCCESS.code.equals(matchStatus)) {
				successCard += total;
				successAttFile++;
			} else if (BillApplyTaskDetailStatus.NOTRUN.code.equals(matchStatus)) {
				notRunCard += total;
				notRunAttFile++;
			} else {
				if (fail == total) {
					allFailCard += total;
					allFailAttFile++;
				} else {
					partSuccessCard += success;
					partFailCard += fail;
					partSuccessAttFile++;
				}
			}

		}
		billTaskResultVo.setTotalAttFile(totalAttFile);
		billTaskResultVo.setTotalCard(totalCard);
		billTaskResultVo.setSuccessAttFile(successAttFile);
		billTaskResultVo.setSuccessCard(successCard);
		billTaskResultVo.setPartSuccessAttFile(partSuccessAttFile);
		billTaskResultVo.setPartSuccessCard(partSuccessCard);
		billTaskResultVo.setPartFailCard(partFailCard);
		billTaskResultVo.setAllFailAttFile(allFailAttFile);
		billTaskResultVo.setAllFailCard(allFailCard);
		billTaskResultVo.setNotRunAttFile(notRunAttFile);
		billTaskResultVo.setNotRunCard(notRunCard);

		return billTaskResultVo;
	}

	/**
	 * 根据任务id查询任务日志
	 * 
	 * @param taskId    任务id
	 * @param entityId 任务日志实体id
	 */
	public static DynamicObject getTaskLogByTaskId(long taskId, String entityId) {
		HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(entityId);
		// The log is matched through its "task" field and at most one row is returned.
		QFilter qFilter = new QFilter("task", "=", taskId);
		return baseServiceHelper.queryOriginalOne(TASKLOG_QUERYPROP, qFilter.toArray());
	}

	/**
	 * 根据任务id查询任务
	 * 
	 * @param taskId   任务ID
	 * @param entityId 实体名称
	 * @return 实体对象
	 */
	public static DynamicObject queryTaskById(long taskId, String entityId) {
		HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(entityId);
		QFilter qFilter = new QFilter("id", "=", taskId);
		// Only the two status fields are loaded; showTaskResultForm reads matchstatus from this
		// result.
		return baseServiceHelper.queryOriginalOne("matchstatus,taskstatus", qFilter.toArray());
	}

	/**
	 * 显示异步任务处理结果
	 * 
	 * @param view          前端页面视图对象
	 * @param parentView    前端页面父视图（可为空）
	 * @param taskId        任务id
	 * @param taskCategory  任务类型
	 */
	public static void showTaskResultForm(final IFormView view, final IFormView parentView, long taskId,
			String taskCategory) {
		String entityId = BillApplyTaskFactoryService.getTaskEntityId(taskCategory);
		DynamicObject taskDy = queryTaskById(taskId, entityId);
		// 未完成不做操作
		if (taskDy != null && !WTCTaskBusinessStatusEnum.RUNNING.getSign().equals(taskDy.getString("matchstatus"))) {
			// Reached only when the task row exists and matchstatus is not RUNNING; a missing or
			// still-running task leaves the view unchanged.
			FormShowParameter formShowParameter = new FormShowParameter();
			String formId = "wtpm_supsigntaskresult";
			// The "wtpm_signcard" category opens its own result form; every other category uses
			// the supplementary-sign result form.
			if ("wtpm_signcard".equals(taskCategory)) {
				formId = "wtpm_signcardtaskresul";
			}
			formShowParameter.setFormId(formId);
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The result form receives the task id and category as custom parameters, plus the
			// parent page id only when a parent view was passed.
			formShowParameter.setCustomParam("taskid", taskId);
			formShowParameter.setCustomParam("taskCategory", taskCategory);
			if (parentView != null) {
				formShowParameter.setCustomParam("parentViewPageId", parentView.getPageId());
			}
			view.showForm(formShowParameter);
		}
	}

	/**
	 * 根据单据id查询运行中的任务
	 */
	public static DynamicObject getTaskLogByBillIdInProcess(long billId, String entityId) {
		// Unlike the other log lookup, this filters on the linked task's matchstatus being RUNNING
		// and uses queryOne rather than queryOriginalOne.
		HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(entityId);
		QFilter qFilter = new QFilter("billid", "=", billId);
		qFilter.and("task.matchstatus", "=", WTCTaskBusinessStatusEnum.RUNNING.getSign());
		return baseServiceHelper.queryOne(TASKLOG_QUERYPROP, qFilter.toArray());
	}

	/**
	 * 表单保存操作，处理全部补签失败的单据，更新列表数据的有效状态
	 */
	public static void tempBillAllFailSetValid(DynamicObject[] dataEntities, String taskCategory,
			OperateOption option) {
		// The task id comes from the operate option's "taskId" variable, defaulting to an empty
		// string; a missing id or no entities ends the method before any query.
		String taskIdStr = option.getVariableValue("taskId", "");
		if (HRStringUtils.isEmpty(taskIdStr) || dataEntities == null || dataEntities.length == 0) {
			return;
		}
		String opType = option.getVariableValue("opType", "");
		// Only the "save" opType continues; any other operation type leaves the list data
		// untouched.
		if (!"save".equals(opType)) {
			return;
		}
		// 获取处理结果
		long taskId = Long.parseLong(taskIdStr);
		// The detail entity is chosen by task category, then the same tally used for the result
		// form decides whether anything succeeded.
		String taskDetailEntityId = BillApplyTaskFactoryService.getTaskDetailEntityId(taskCategory);
		BillTaskResultVo billTaskResult = getBillTaskResult(taskId, taskDetailEntityId);
		// 如果存在成功或部分成功，直接返回，不进行处理
		if (billTaskResult.getSuccessCard().intValue() > 0 || billTaskResult.getPartSuccessCard().intValue() > 0) {
			return;
		}
		String billListEntityId = BillApplyTaskFactoryService.getBillListEntityId(taskCategory);
		// Only the first entity's id is updated, even when several entities are passed in.
		DynamicObject dataEntity = dataEntities[0];
		long billId = dataEntity.getLong("id");
		// Passes true as the validity flag for that single bill id in the category's list entity.
		SupSignHelper.updateSupSignListDataIsValid(billListEntityId, Lists.newArrayList(billId), true);
	}

}

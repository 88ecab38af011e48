/*
 * Executor of task categories wtpm_supsign and wtpm_signcard (bound in
 * wtc-task-executors.properties): for each attendance file of a sub-task it makes the bill's list
 * rows of that file, one per dated sign entry (every entry of a one-to-many bill, the file's own
 * entries of a many-to-one bill), checks them in the bill's mode, and saves them with their
 * result in place of the file's earlier rows. One task-detail row per file carries the counts
 * that the finished call-back and the task result read.
 */
package kd.wtc.wtpm.business.signcard.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.billapply.BillApplyTaskDetailStatus;
import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtbs.business.task.sharding.std.WTCTaskCalShardingDetail;
import kd.wtc.wtpm.business.signcard.AdCheckService;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.signcardapply.helper.SignCardApplyHelper;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.business.signcard.validator.SupSignCheckServiceHandler;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

public class BillApplyTaskExecutor extends WTCShardingAbleTask {

    /**
     * The fields of a sign info (wtpm_supsigninfo); a many-to-one entry holds them under "pri" + field.
     */
    private static final String[] SIGN_FIELDS = {"signdate", "suppleworktime", "applyreason", "pointtag", "accesstag",
            "timezone", "source", "equipment", "remark"};

    @Override
    public void execute(WTCTaskParam taskParam) {
        // The category decides the bill type: wtpm_supsign reads the batch supplementary-sign
        // bill, and any other category reads a sign card apply.
        String category = taskParam.getTaskCategory();
        boolean supSign = "wtpm_supsign".equals(category);
        // billId arrives as BillApplyTaskService.setDistributedTaskRequest put it; reading it
        // through Number accepts an Integer as well as a Long.
        long billId = ((Number) taskParam.getParam("billId")).longValue();
        DynamicObject bill = supSign ? SupSignHelper.queryBatchBillById(billId) : SignCardApplyHelper.querySignCardApply(billId);
        // Each sharding detail stands for one attendance file of this sub-task.
        List<WTCTaskCalShardingDetail> files = taskParam.getTaskShardingDetails().stream()
                .map(WTCTaskCalShardingDetail.class::cast).collect(Collectors.toList());
        Set<Long> attFileBoIds = files.stream().map(WTCTaskCalShardingDetail::getAttFileBoId).collect(Collectors.toSet());
        // The card histories of all files come from one read, keyed by file BO id.
        Map<Long, List<DynamicObject>> cardMap = SupSignHelper.queryCardHis(attFileBoIds);
        boolean mulPri = SignCardBatchService.billIsMulPri(bill);
        // Entries without a date are dropped here. This filtered list feeds both saveSignInfos and
        // the row loop, so signInfos.get(i) always belongs to entries.get(i).
        List<DynamicObject> entries = bill.getDynamicObjectCollection(mulPri ? "entryentitymultipri" : "entryentitysupinfo").stream()
                .filter(entry -> entry.getDate(mulPri ? "prisigndate" : "signdate") != null).collect(Collectors.toList());
        List<DynamicObject> signInfos = saveSignInfos(entries, mulPri ? "pri" : "");

        HRBaseServiceHelper listHelper = new HRBaseServiceHelper(BillApplyTaskFactoryService.getBillListEntityId(category));
        List<DynamicObject> rows = new ArrayList<>(16);
        for (WTCTaskCalShardingDetail file : files) {
            for (int i = 0; i < entries.size(); i++) {
                // A many-to-one entry names its own file, and only this file's entries become its
                // rows. A one-to-many bill gives every file one row per entry, so 3 files and 2
                // entries make 6 rows.
                if (mulPri && entries.get(i).getLong("multipriattfile.boid") != file.getAttFileBoId()) {
                    continue;
                }
                DynamicObject row = listHelper.generateEmptyDynamicObject();
                row.set("billid", billId);
                row.set("billno", bill.getString("billno"));
                row.set("employee", file.getEmployeeId());
                row.set("attfile", file.getAttFileBoId());
                row.set("attfilev", file.getAttFileId());
                // The card is the file's card history that applies on the entry's sign date.
                row.set("card", SignCardBatchService.getCardHisByDate(cardMap.get(file.getAttFileBoId()), signInfos.get(i).getDate("signdate")));
                // Rows of different files share the same sign info object for the same entry.
                row.set("supsigninfo", signInfos.get(i));
                rows.add(row);
            }
        }
        // Rows get their primary keys before check items are built from them and before they are
        // saved.
        SignCardCommonService.setPkId(rows);
        List<AdCheckVo> adCheckVoList = AdCheckService.genAdCheckVoList(rows);
        SupSignCheckServiceHandler handler = new SupSignCheckServiceHandler(adCheckVoList,
                supSign ? SignCardBillTypeEnum.SUPSIGN_BATCHBILL : SignCardBillTypeEnum.SIGNCARD_BILL);
        // opType is the operation passed in with the task params.
        handler.setFormOpKey((String) taskParam.getParam("opType"));
        if (supSign) {
            handler.supSignBatchCheck();
        } else {
            handler.signCardApplyCheck();
        }
        // Rows and check items are paired by index, so this relies on genAdCheckVoList keeping the
        // order of rows. isvalid mirrors the check result, so a failing row is still saved but
        // marked invalid.
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("ischeckpass", adCheckVoList.get(i).isCheckPass());
            rows.get(i).set("isvalid", adCheckVoList.get(i).isCheckPass());
            rows.get(i).set("errormsg", adCheckVoList.get(i).getErrorMsg());
        }
        // The bill's earlier rows for these files are deleted first, so a rerun of the sub-task
        // replaces rows instead of adding to them. Rows of the bill's other files stay.
        listHelper.deleteByFilter(new QFilter[]{new QFilter("billid", "=", billId), new QFilter("attfile", "in", attFileBoIds)});
        if (supSign) {
            SupSignHelper.saveSupSignDetail(rows);
        } else {
            listHelper.save(rows.toArray(new DynamicObject[0]));
        }
        // Task details are written last, from the same check items as the rows.
        saveTaskDetails(taskParam.getMainTaskId(), category, files, adCheckVoList);
    }

    /**
     * One sign info per entry, under the entry's id, so that a rerun writes over the same infos.
     */
    private static List<DynamicObject> saveSignInfos(List<DynamicObject> entries, String prefix) {
        HRBaseServiceHelper infoHelper = new HRBaseServiceHelper("wtpm_supsigninfo");
        List<DynamicObject> signInfos = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            DynamicObject signInfo = infoHelper.generateEmptyDynamicObject();
            // The info takes the entry's id. Fields are read with the prefix, so a many-to-one
            // bill supplies signdate from prisigndate.
            signInfo.set("id", entry.get("id"));
            for (String field : SIGN_FIELDS) {
                signInfo.set(field, entry.get(prefix + field));
            }
            signInfos.add(signInfo);
        }
        infoHelper.save(signInfos.toArray(new DynamicObject[0]));
        return signInfos;
    }

    private static void saveTaskDetails(Long taskId, String category, List<WTCTaskCalShardingDetail> files, List<AdCheckVo> adCheckVoList) {
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(BillApplyTaskFactoryService.getTaskDetailEntityId(category));
        List<DynamicObject> details = new ArrayList<>(files.size());
        for (WTCTaskCalShardingDetail file : files) {
            // Items are matched to a file by its BO id.
            List<AdCheckVo> fileVoList = adCheckVoList.stream().filter(vo -> Objects.equals(vo.getAttFileId(), file.getAttFileBoId()))
                    .collect(Collectors.toList());
            int success = (int) fileVoList.stream().filter(AdCheckVo::isCheckPass).count();
            DynamicObject detail = detailHelper.generateEmptyDynamicObject();
            detail.set("taskid", taskId);
            detail.set("employee", file.getEmployeeId());
            detail.set("attfile", file.getAttFileBoId());
            // A file passes only when all its items pass. For example, 3 items with 2 passing give
            // FAIL, total 3, success 2, fail 1. A file with no items gives 0 == 0 and so SUCCESS
            // with total 0.
            detail.set("matchstatus", success == fileVoList.size() ? BillApplyTaskDetailStatus.SUCCESS.code : BillApplyTaskDetailStatus.FAIL.code);
            detail.set("total", fileVoList.size());
            detail.set("success", success);
            detail.set("fail", fileVoList.size() - success);
            details.add(detail);
        }
        detailHelper.save(details.toArray(new DynamicObject[0]));
    }
}

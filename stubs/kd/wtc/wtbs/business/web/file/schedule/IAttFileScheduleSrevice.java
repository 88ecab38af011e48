/* Stand-in for the platform's attendance-file schedule service contract. */
package kd.wtc.wtbs.business.web.file.schedule;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;

public interface IAttFileScheduleSrevice {

    Map<Long, List<DynamicObject>> queryAttFileSchedule(List<Long> fileBoIds, AttFileScheduleConfig config, boolean load);

    Map<Long, List<DynamicObject>> queryAttFileSchedule(AttFileScheduleConfig config, AttFileScheduleQueryParam param);
}

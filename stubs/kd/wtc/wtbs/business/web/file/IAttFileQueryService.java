/* Stand-in for the platform's attendance-file query service contract. */
package kd.wtc.wtbs.business.web.file;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.model.Page;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;

public interface IAttFileQueryService {

    List<DynamicObject> queryAttFiles(AttFileQueryParam param);

    List<DynamicObject> queryAttFilesByCustomAuth(AttFileF7QueryParam param);

    Page<DynamicObject> queryAttFileF7WithPerm(AttFileF7QueryParam param, int pageIndex, int pageSize);

    List<DynamicObject> queryAttFileByIds(String properties, List<Long> ids);

    List<DynamicObject> filterAttFileByDateRange(List<DynamicObject> attFiles, Date startDate, Date endDate);
}

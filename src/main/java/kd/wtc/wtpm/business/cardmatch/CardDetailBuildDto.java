/*
 * Holds the inputs for building card-match detail records: a set of attendance file boids, a start
 * and end date, and four lookup maps keyed by Long. Those maps hold shifts, lists of
 * attendance-mode objects per file boid, and per-file date-keyed maps for multi-card and once-card
 * objects. It is a plain mutable holder: the constructor and setters store the references they
 * receive and the getters hand back those same references, so whoever builds the object and
 * whoever reads it share the same maps and set.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.model.evaluation.Shift;

/**
 * 卡匹配明细生成参数dto
 */
public class CardDetailBuildDto {

    Set<Long> attFileBoIds;
    Date startDate;
    Date endDate;
    /**
     * The ConcurrentHashMap initializers are always overwritten by the only constructor, so a null
     * argument leaves the field null rather than an empty map.
     */
    Map<Long, Shift> shiftMap = new ConcurrentHashMap<>(16);
    /**
     * Each file boid maps to a list, so one file can carry several attendance-mode objects.
     */
    Map<Long,List<DynamicObject>> fileBoAttModeMap = new ConcurrentHashMap<>(16);
    /**
     * Inner maps allow at most one object per date for each file boid; a second put for the same
     * date replaces the first.
     */
    Map<Long,Map<Date,DynamicObject>> fileBoMultiCardMap = new ConcurrentHashMap<>(16);
    Map<Long,Map<Date,DynamicObject>> fileBoOnceCardMap = new ConcurrentHashMap<>(16);

    /**
     * Stores every argument as given, with no copying or validation.
     */
    public CardDetailBuildDto(Set<Long> attFileBoIds, Date startDate, Date endDate, Map<Long, Shift> shiftMap, Map<Long, List<DynamicObject>> fileBoAttModeMap, Map<Long, Map<Date, DynamicObject>> fileBoMultiCardMap, Map<Long, Map<Date, DynamicObject>> fileBoOnceCardMap) {
        this.attFileBoIds = attFileBoIds;
        this.startDate = startDate;
        this.endDate = endDate;
        this.shiftMap = shiftMap;
        this.fileBoAttModeMap = fileBoAttModeMap;
        this.fileBoMultiCardMap = fileBoMultiCardMap;
        this.fileBoOnceCardMap = fileBoOnceCardMap;
    }

    public Set<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public void setAttFileBoIds(Set<Long> attFileBoIds) {
        this.attFileBoIds = attFileBoIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Map<Long, Shift> getShiftMap() {
        return shiftMap;
    }

    public void setShiftMap(Map<Long, Shift> shiftMap) {
        this.shiftMap = shiftMap;
    }

    public Map<Long, List<DynamicObject>> getFileBoAttModeMap() {
        return fileBoAttModeMap;
    }

    public void setFileBoAttModeMap(Map<Long, List<DynamicObject>> fileBoAttModeMap) {
        this.fileBoAttModeMap = fileBoAttModeMap;
    }

    public Map<Long, Map<Date, DynamicObject>> getFileBoMultiCardMap() {
        return fileBoMultiCardMap;
    }

    public void setFileBoMultiCardMap(Map<Long, Map<Date, DynamicObject>> fileBoMultiCardMap) {
        this.fileBoMultiCardMap = fileBoMultiCardMap;
    }

    public Map<Long, Map<Date, DynamicObject>> getFileBoOnceCardMap() {
        return fileBoOnceCardMap;
    }

    public void setFileBoOnceCardMap(Map<Long, Map<Date, DynamicObject>> fileBoOnceCardMap) {
        this.fileBoOnceCardMap = fileBoOnceCardMap;
    }

}

/* Stand-in for the platform's task-form processor contract: a module builds the task of a task form. */
package kd.wtc.wtbs.business.formtask;

public interface TaskFormProcessorService {

    void beforeGenTaskForm(Object param);

    WTCTaskForm genTaskForm(Object param);

    void afterGenTaskForm(Object param);
}

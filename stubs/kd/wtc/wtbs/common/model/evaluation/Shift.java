/* Stand-in for the platform's shift model of the evaluation service. */
package kd.wtc.wtbs.common.model.evaluation;

public class Shift {
}

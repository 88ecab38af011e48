/* Stand-in for the platform's base of form plug-ins, which the platform calls back. */
package kd.bos.form.plugin;

public abstract class AbstractFormPlugin {
}

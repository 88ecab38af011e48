/* Stand-in for the platform's form view contract, which the platform hands to form code. */
package kd.bos.form;

public interface IFormView {

    <T> T getControl(String key);
}

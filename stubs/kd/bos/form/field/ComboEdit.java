/* Stand-in for the platform's drop-down field control: keeps whether input is required. */
package kd.bos.form.field;

public class ComboEdit {

    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}

/* Stand-in for the platform's punch sources (wtbd_signsource): 1010_S is a card from a supplementary-sign bill. */
package kd.wtc.wtbs.wtp.enums.supple;

public enum SignCardSourceEnum {

    SOURCE_1010_S(1010L);

    private final Long id;

    SignCardSourceEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}

package cn.uc.paysdk.face;

/** First-level commands that entry.xml maps to modules. */
public enum Commands {
    INIT, PAY;

    public static Commands getCommand(String name) {
        for (Commands c : values()) {
            if (c.name().equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }
}

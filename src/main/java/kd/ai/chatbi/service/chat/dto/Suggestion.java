/*
 * Enumerates three check outcomes, each tied to the int 0, 1 or 2; parse scans the constants and
 * returns null for any other number, for example parse(3).
 */
package kd.ai.chatbi.service.chat.dto;

public enum Suggestion {
    PASS(0),
    POSSIBLE(1),
    NOT_PASS(2);

    private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	Suggestion(int value) {
        this.value = value;
    }

    public static Suggestion parse(int value) {
        Suggestion[] suggestions = Suggestion.values();
        for (Suggestion suggestion : suggestions) {
            if (suggestion.getValue() == value)
                return suggestion;
        }
        return null;
    }
}

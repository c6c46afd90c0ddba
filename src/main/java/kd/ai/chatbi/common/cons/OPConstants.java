/*
 * Operation keys for submit, unsubmit, audit, unaudit, modify and enable, compared as plain
 * strings.
 */
package kd.ai.chatbi.common.cons;

public class OPConstants {

	public static final String SUBMIT = "submit";
	public static final String UNSUBMIT = "unsubmit";
	public static final String AUDIT = "audit";
	public static final String UNAUDIT = "unaudit";
	public static final String MODIFY = "modify";
	public static final String ENABLE = "enable";
}

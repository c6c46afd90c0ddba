// Stands in for the host's kd.bos.dataentity.SqlParameter: a typed SQL parameter (the code passes only empty arrays).
package kd.bos.dataentity;

public class SqlParameter {
}

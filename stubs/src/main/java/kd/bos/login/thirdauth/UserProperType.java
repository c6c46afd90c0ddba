// Stands in for the host platform's third-party login user property types.
package kd.bos.login.thirdauth;

public enum UserProperType {
    Email
}

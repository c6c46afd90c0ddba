// Stands in for the host platform's user service.
package kd.bos.servicehelper.user;

public class UserService {
}

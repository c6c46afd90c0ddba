// Stands in for the host platform's resizable executor service.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public interface DynamicExecutorService extends ExecutorService {
}

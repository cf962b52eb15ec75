package tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RvTaskSleepTest
{
  @Test
  void progressReachesTheTaskAndItsBrowser()
  {
    RvTaskSleep task = new RvTaskSleep(null, 1, 4, null, 0);
    AtomicInteger events = new AtomicInteger();
    task.addListener((RvTaskListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { RvTaskListener.class }, (proxy, method, args) -> {
          if (method.getName().equals("progressModified"))
            events.incrementAndGet();
          return null;
        }));
    task.doInBackground();
    assertEquals(100, task.getTaskProgress());
    assertEquals(4, events.get());
  }
}

package galmerio;

import java.lang.reflect.Method;
import java.util.TimerTask;

class MethodInvokeTask extends TimerTask
{
    private Object target;
    private Method method;
    private Exception error;

    MethodInvokeTask(Object target, String methodName)
    {
        this.target = target;
        try {
            // Only public no-argument methods are found. A lookup failure is kept in error, and
            // run then reports that failure.
            method = target.getClass().getMethod(methodName);
        } catch (Exception e) {
            error = e;
        }
    }

    @Override
    public void run()
    {
        try {
            // Any exception from the call is stored and printed, not thrown, so the timer thread keeps
            // running.
            method.invoke(target);
        } catch (Exception e) {
            error = method == null ? error : e;
            error.printStackTrace();
        }
    }
}

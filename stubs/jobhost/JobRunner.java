/*
 * Stand-in for the part of Android's job scheduler that Robolectric leaves out. Robolectric's
 * JobScheduler keeps the job but drops the work that JobIntentService.enqueueWork hands in; this
 * shadow keeps that work too, and runAll() performs it as the system would, through a new instance
 * of the service and its onHandleWork.
 */
package jobhost;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobRunner extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<JobInfo> jobs = new ArrayList<>();
    private static final List<Intent> work = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (jobs) {
            jobs.add(job);
            work.add(item.getIntent());
        }
        return super.enqueue(job, item);
    }

    /** The services whose work waits, in the order it was enqueued. */
    public static List<String> pending() {
        List<String> names = new ArrayList<>();
        synchronized (jobs) {
            for (JobInfo job : jobs) {
                names.add(job.getService().getClassName());
            }
        }
        return names;
    }

    /** Runs all the work enqueued so far; returns how many items ran. */
    public static int runAll() throws Exception {
        List<JobInfo> runJobs;
        List<Intent> runWork;
        synchronized (jobs) {
            runJobs = new ArrayList<>(jobs);
            runWork = new ArrayList<>(work);
            jobs.clear();
            work.clear();
        }
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        for (int i = 0; i < runJobs.size(); i++) {
            Class<? extends Service> service =
                    Class.forName(runJobs.get(i).getService().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(service).create();
            // onHandleWork runs here on the calling test thread and only when runAll is called,
            // while a real JobIntentService runs it on a background thread.
            onHandleWork.invoke(controller.get(), runWork.get(i));
            controller.destroy();
        }
        return runJobs.size();
    }

    /** Robolectric keeps a custom shadow's static state between tests: the host resets it. */
    public static void reset() {
        synchronized (jobs) {
            jobs.clear();
            work.clear();
        }
    }
}

package com.aldero.agent;

import com.aldero.agentcomm.tasks.TaskId;
import com.aldero.agentcomm.utils.DateUtil;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManager
{
    private final static Logger log = LoggerFactory.getLogger(TaskManager.class.getName());

    protected Agent agent;
    private ExecutorService executor;
    /**
     * Bounded to 100 entries, so offer() in addTask returns false rather than blocking once the
     * queue is full.
     */
    protected final BlockingQueue<TaskId> tasksQueue;
    /**
     * Copy-on-write so workers can append while addTask iterates it without locking; trimmed to
     * the newest 100 entries.
     */
    private final List<PerformedTaskDetails> performedTasks;

    protected long lastGetTopology = 0;
    protected long lastGetChangedTopology = 0;
    protected long lastGetParameters = 0;
    protected long lastSetParameters = 0;
    protected long lastGetActivationCode = 0;

    private class PerformedTaskDetails
    {
        public TaskId id;
        public long ts;
    }


    public TaskManager(Agent agent)
    {
        this.agent = agent;

        this.tasksQueue = new ArrayBlockingQueue<TaskId>(100);
        this.performedTasks = new CopyOnWriteArrayList<PerformedTaskDetails>();
    }


    /**
     * Only the first call starts workers; later calls are ignored until deinit clears the
     * executor.
     */
    public void init(int threadCount)
    {
        if (executor != null)
            return;

        executor = Executors.newFixedThreadPool(threadCount);

        for (int i = 0; i < threadCount; i++)
        {
            // Each worker loops on the shared queue until interrupted, so the pool threads are
            // never free for other work.
            Runnable worker = new TaskWorker("TW-" + i, agent, this);
            executor.execute(worker);
        }
    }


    public void deinit()
    {
        if (executor != null)
        {
            // Interrupts the workers blocked in take(), which makes their loops exit.
            executor.shutdownNow();
            executor = null;
        }
    }


    /**
     * Rejects a task already queued or taken by a worker within the last 60 seconds; contains()
     * and offer() are separate steps, so two callers racing can both enqueue the same id.
     */
    public boolean addTask(TaskId taskId)
    {
        if (tasksQueue.contains(taskId))
        {
            log.debug("Task already on queue, not adding: {}", taskId);
            return false;
        }

        int sec = 60;
        if (wasTaskAlreadyPerformed(taskId, sec))
        {
            log.debug("Task already running/ended (in last {} seconds), not adding: {}", sec, taskId);
            return false;
        }

        log.debug("Adding task: {}", taskId);
        return tasksQueue.offer(taskId);
    }


    public boolean markTaskAsPerformed(TaskId id)
    {
        PerformedTaskDetails details = new PerformedTaskDetails();
        details.id = id;
        details.ts = System.currentTimeMillis();

        // Recorded when a worker takes the task, not when it finishes, so the 60 second window
        // starts at dequeue.
        boolean added = performedTasks.add(details);

        // housekeeping
        int maxTasks = 100;
        // Drops the oldest entry; with 101 entries one removal brings it back to 100.
        if (added && performedTasks.size() > maxTasks)
            performedTasks.remove(0);

        return added;
    }


    private boolean wasTaskAlreadyPerformed(TaskId taskId, int seconds)
    {
        long currTime = System.currentTimeMillis();

        for (PerformedTaskDetails details : performedTasks)
        {
            if (taskId.equals(details.id))
            {
                // Example: performed at 1000 ms with a 60 s window blocks re-adding until the
                // clock passes 61000 ms.
                if (details.ts + TimeUnit.SECONDS.toMillis(seconds) > currTime)
                    return true;
            }
        }

        return false;
    }


    public String getLastGetActivationCode()
    {
        return getTsString(lastGetActivationCode);
    }


    public String getLastGetChangedTopology()
    {
        return getTsString(lastGetChangedTopology);
    }


    public String getLastGetParameters()
    {
        return getTsString(lastGetParameters);
    }


    public String getLastGetTopology()
    {
        return getTsString(lastGetTopology);   
    }


    public String getLastSetParameters()
    {
        return getTsString(lastSetParameters);
    }


    private String getTsString(long ts)
    {
        // Zero means the task never completed with a 204 reply.
        return ts > 0 ? DateUtil.buildGmtDateString(ts) : "Never";
    }

}

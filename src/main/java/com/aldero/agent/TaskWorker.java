package com.aldero.agent;

import com.aldero.agent.tasks.TaskCommand;
import com.aldero.agent.tasks.TaskCommandError;
import com.aldero.agent.tasks.TaskCommandExecCommand;
import com.aldero.agent.tasks.TaskCommandGetActivationCode;
import com.aldero.agent.tasks.TaskCommandGetAlarms;
import com.aldero.agent.tasks.TaskCommandGetCapabilityFile;
import com.aldero.agent.tasks.TaskCommandGetChangedParameters;
import com.aldero.agent.tasks.TaskCommandGetChangedTopology;
import com.aldero.agent.tasks.TaskCommandGetLogs;
import com.aldero.agent.tasks.TaskCommandGetParameters;
import com.aldero.agent.tasks.TaskCommandGetRegistrationData;
import com.aldero.agent.tasks.TaskCommandGetTopology;
import com.aldero.agent.tasks.TaskCommandGetUpgradeDetails;
import com.aldero.agent.tasks.TaskCommandReboot;
import com.aldero.agent.tasks.TaskCommandResetToFactory;
import com.aldero.agent.tasks.TaskCommandSetParameters;
import com.aldero.agent.tasks.TaskCommandUpgradeFirmware;
import com.aldero.agent.tasks.TaskErrorType;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentMalformedMsgException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.DeviceStatus;
import com.aldero.agentcomm.model.UpgradeStatus;
import com.aldero.agentcomm.msgs.AgentAsyncTaskResultsMsg;
import com.aldero.agentcomm.tasks.TaskId;
import com.aldero.agentcomm.tasks.TaskType;
import com.aldero.agentcomm.utils.StringUtil;

import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.json.me.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskWorker implements Runnable
{
    private final static Logger log = LoggerFactory.getLogger(TaskWorker.class.getName());

    private final String workerName;
    protected Agent agent;
    protected TaskManager taskMgr;


    TaskWorker(String workerName, Agent agent, TaskManager taskMgr)
    {
        this.workerName = workerName;
        this.agent = agent;
        this.taskMgr = taskMgr;
    }


    @Override
    public void run()
    {
        while (!Thread.currentThread().isInterrupted())
        {
            try
            {
                TaskId taskId = taskMgr.tasksQueue.take();
                log.debug("{}: [START] Task: {}", workerName, taskId);

                // Marked before execution so addTask refuses duplicates while this task is still
                // running.
                taskMgr.markTaskAsPerformed(taskId);

                performTask(taskId, agent);
                log.debug("{}: [END] Task: {}", workerName, taskId);

                // If On Demand Reporting is enabled.
                if (agent.getComm().getSettings().isOnDemandReportingEnabled())
                {
                    // Force a Sync message.
                    agent.forceSyncMsg();
                }
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag so the while condition sees it and the worker stops.
                Thread.currentThread().interrupt();
            }
            catch (AgentException e)
            {
                // Failed tasks are only logged; the loop continues with the next queued id.
                log.debug("{}: Cannot perform task: {}", workerName, e.toString());
            }
        }// while
    }


    // returns true when the task results were accepted with code 204
    private boolean performTask(TaskId taskId, Agent agent) throws AgentException
    {
        // refresh the device list once per task
        if (agent.isConcentratorMode())
            DeviceManager.getInstance().updateDeviceList(agent.getDDL());

        // Looked up before anything is sent, because the device info goes into the results message
        // even when the task ends as an error.
        DeviceStatus device = DeviceManager.getInstance().getDeviceStatusByUUID(taskId.getUUID());

        // fetch task details from webservice
        AgentResponse resp = agent.getComm().sendAsynchronousTaskDetails(taskId);
        // Without usable details no results message is sent at all; the caller only logs the
        // exception.
        if (!resp.isOk())
            throw new AgentException("Task details returned code: " + resp.getRespCode());

        // parse returned task details (JSON)
        TaskCommand task = null;
        TaskType type = null;
        try
        {
            String json = resp.getContent();
            if (StringUtil.isNullOrEmpty(json))
                throw new AgentMalformedMsgException("No task details!");

            type = fetchTaskTypeFromJson(json);

            // Each case fixes the command class; the type is reused below to pick which post-send
            // state to update, so the two switches must stay in step.
            switch (type)
            {
                case GET_PARAMETERS:
                    task = new TaskCommandGetParameters(taskId, agent);
                    break;
                case GET_CHANGED_PARAMETERS:
                    task = new TaskCommandGetChangedParameters(taskId, agent);
                    break;
                case SET_PARAMETERS:
                    task = new TaskCommandSetParameters(taskId, agent);
                    break;
                case GET_ALARMS:
                    task = new TaskCommandGetAlarms(taskId, agent);
                    break;
                case GET_LOGS:
                    task = new TaskCommandGetLogs(taskId, agent);
                    break;
                case UPGRADE_FIRMWARE:
                    task = new TaskCommandUpgradeFirmware(taskId, agent);
                    break;
                case GET_UPGRADE_DETAILS:
                    task = new TaskCommandGetUpgradeDetails(taskId, agent);
                    break;
                case RESET_TO_FACTORY:
                    task = new TaskCommandResetToFactory(taskId, agent);
                    break;
                case REBOOT:
                    task = new TaskCommandReboot(taskId, agent);
                    break;
                case GET_CAPABILITY_FILE:
                    task = new TaskCommandGetCapabilityFile(taskId, agent);
                    break;
                case GET_ACTIVATION_CODE:
                    task = new TaskCommandGetActivationCode(taskId, agent);
                    break;
                case GET_TOPOLOGY:
                    task = new TaskCommandGetTopology(taskId, agent);
                    break;
                case GET_CHANGED_TOPOLOGY:
                    // A changed-topology request is refused until a full topology has been
                    // confirmed, since deltas need a baseline on the portal.
                    if (!TopologyManager.getInstance().isInitialTopologySent())
                        task = new TaskCommandError(taskId, TaskErrorType.ILLEGAL, "Full topology was not requested", agent);
                    else
                        task = new TaskCommandGetChangedTopology(taskId, agent);
                    break;
                case GET_REGISTRATION_DATA:
                    task = new TaskCommandGetRegistrationData(taskId, agent);
                    break;
                case EXEC_COMMAND:
                    task = new TaskCommandExecCommand(taskId, agent);
                    break;
                default:
                    throw new AgentMalformedMsgException("Task is not implemented in agent: " + type);
            }

            // Parse errors from the command land in the catch below and become a MALFORMED error
            // result, which is still reported.
            task.parseTaskDetailsResponseMsg(resp);
        }
        catch (AgentMalformedMsgException e)
        {
            log.debug("{}: Malformed msg: {}", workerName, e.getMessage());
            // Errors replace the task, so the gateway always receives a results message for the
            // id.
            task = new TaskCommandError(taskId, TaskErrorType.MALFORMED, e.getMessage(), agent);
        }// catch

        // execute task on ddl
        if (!(task instanceof TaskCommandError))
        {
            try
            {
                task.executeTask();
            }
            catch (AgentDDLNotImplementedException e)
            {
                log.debug("{}: Task {} is not implemented on device", workerName, task.getTaskType());
                task = new TaskCommandError(taskId, TaskErrorType.UNSUPPORTED, e.getMessage(), agent);
            }
            catch (AgentDDLExecutionException e)
            {
                log.debug("{}: Task {} execution error: {}", workerName, task.getTaskType(), e.getMessage());
                task = new TaskCommandError(taskId, TaskErrorType.ILLEGAL, e.getMessage(), agent);
            }
        }// if

        // notify GW with response msg
        AgentAsyncTaskResultsMsg msg = new AgentAsyncTaskResultsMsg(task, agent.getComm(), device.getInfo());

        try
        {
            resp = agent.getComm().sendMsg(msg);

            // process response, once the results were accepted
            if (!(task instanceof TaskCommandError) && resp.getRespCode() == 204)
            {
                boolean anyConnectionRemoved = false;
                // In concentrator mode timestamps are saved only for the concentrator itself, so
                // other devices' tasks do not move the agent-wide times.
                boolean saveLastTaskTime = (!agent.isConcentratorMode() || device.isConcentrator() == true);                

                switch (type)
                {
                    // Falls through on purpose so a full parameter read also marks the config as
                    // sent and in sync.
                    case GET_PARAMETERS:
                        // don't save state for non concentrator device
                        if (saveLastTaskTime)
                            taskMgr.lastGetParameters = System.currentTimeMillis();
                        // no break, because we want to execute next code too
                    case GET_CHANGED_PARAMETERS:
                        device.setInitialConfigSent(true);
                        device.setConfigInSync(true);

                        try
                        {
                            // Tells the DDL the reported config was accepted; a DDL without
                            // support for this is silently ignored.
                            agent.getDDL().confirmConfigChange(taskId.getDeviceId());
                        }
                        catch (AgentDDLNotImplementedException e)
                        {
                            // no need to log this exception
                        }
                        catch (AgentDDLExecutionException e)
                        {
                            log.debug("{}: DDL: {}", workerName, e.toString());
                        }
                        break;

                    case SET_PARAMETERS:
                        // don't save state for non concentrator device
                        if (saveLastTaskTime)
                            taskMgr.lastSetParameters = System.currentTimeMillis();
                        break;

                    case GET_UPGRADE_DETAILS:
                        // Clears a finished upgrade status once reported, so a completed or failed
                        // result is delivered only once.
                        if (device.getLastUpgradeStatus() != UpgradeStatus.IN_PROGRESS && device.getLastUpgradeStatus() != UpgradeStatus.NONE)
                        {
                            device.setUpgradeStatusReported(true);
                            device.setLastUpgradeStatus(UpgradeStatus.NONE);
                        }
                        break;

                    case GET_ACTIVATION_CODE:
                        // don't save state for non concentrator device
                        if (saveLastTaskTime)
                            taskMgr.lastGetActivationCode = System.currentTimeMillis();
                        break;

                    case GET_TOPOLOGY:
                        // don't save state for non concentrator device
                        if (saveLastTaskTime)
                            taskMgr.lastGetTopology = System.currentTimeMillis();

                        // Topology state belongs to the agent, so in concentrator mode only the
                        // concentrator's own result confirms it.
                        if ((agent.isConcentratorMode() && device.isConcentrator() == true) || agent.isConcentratorMode() == false)
                        {
                            // If connections were removed while the report was built, the confirm
                            // leaves the topology out of sync so it is requested again.
                            anyConnectionRemoved = ((TaskCommandGetTopology)task).isTopologyOutOfSync();
                            TopologyManager.getInstance().confirmTopologyChange(true, anyConnectionRemoved);
                        }
                        break;

                    case GET_CHANGED_TOPOLOGY:
                        // don't save state for non concentrator device
                        if (saveLastTaskTime)
                            taskMgr.lastGetChangedTopology = System.currentTimeMillis();

                        if ((agent.isConcentratorMode() && device.isConcentrator() == true) || agent.isConcentratorMode() == false)
                        {
                            anyConnectionRemoved = ((TaskCommandGetChangedTopology)task).isTopologyOutOfSync();
                            TopologyManager.getInstance().confirmTopologyChange(false, anyConnectionRemoved);
                        }
                        break;

                    case GET_REGISTRATION_DATA:
                        device.setRegistrationInSync(true);
                        break;
                }
            }// if
        }
        finally
        {
            // Runs even when sending fails, so a reset or reboot the task scheduled still happens
            // after the reply attempt; reset wins over reboot.
            if (device.isFactoryResetScheduled())
            {
                device.performFactoryReset(agent.getDDL());
            }
            else if (device.isDeviceRebootScheduled())
            {
                device.performDeviceReboot(agent.getDDL());
            }
        }

        return resp.getRespCode() == 204;
    }


    /**
     * Reads only the "command" field; a missing field, bad JSON or unknown name all become
     * AgentMalformedMsgException.
     */
    private TaskType fetchTaskTypeFromJson(String json) throws AgentMalformedMsgException
    {
        String command = null;

        try
        {
            JSONTokener tokener = new JSONTokener(json);

            // create a JSONObject
            JSONObject obj = new JSONObject(tokener);

            command = obj.getString("command");
        }
        catch (JSONException e)
        {
            throw new AgentMalformedMsgException("Cannot get command from JSON");
        }

        TaskType type = TaskType.getEnumByName(command);
        if (type == null)
            throw new AgentMalformedMsgException("Unknown task command: " + command);

        log.trace("{}: Found task command: {}", workerName, type);

        return type;
    }

}

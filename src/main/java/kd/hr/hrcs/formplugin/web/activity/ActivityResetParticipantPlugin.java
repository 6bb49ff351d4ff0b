/*
 * Handles a business event that reassigns a workflow task to other people, passing that
 * reassignment on to the matching activity task. It parses the event source as a JSON list and
 * reads the first transfer entry's taskId. It then finds the activity task whose wfcurtaskid
 * matches that id. Finally it calls the hrcs IHRCSActivityService assignTask service with the
 * activity task id, the transfer user ids and the localized transfer opinion. Every failure is
 * logged rather than thrown, and the method always returns the default handleEvent result.
 */
package kd.hr.hrcs.formplugin.web.activity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsServiceHelper;

public class ActivityResetParticipantPlugin implements IEventServicePlugin {
    private final static Log LOGGER = LogFactory.getLog(ActivityResetParticipantPlugin.class);
    @Override
    public Object handleEvent(KDBizEvent evt) {
        LOGGER.info("ActivityResetParticipantPlugin.handleEvent begin.");
        String source = evt.getSource();
        // A blank source carries no transfer data, so the event goes to the default handling
        // untouched.
        if(HRStringUtils.isBlank(source)){
            return IEventServicePlugin.super.handleEvent(evt);
        }
        try {
            LOGGER.info("ActivityResetParticipantPlugin.handleEvent params :{}",source);
            // Only the first map of the list is used; an empty list or missing transfer entries
            // throw here and are logged by the catch below.
            List<Map<String,Object>> params = SerializationUtils.fromJsonStringToList(source, Map.class);
            Map<String,Object> map = params.get(0);
            List<Map<String,Object>> tasksTransferEventParams =
                    (List<Map<String, Object>>) map.get("tasksTransferEventParams");
            //当前活动的详细信息
            DynamicObjectCollection activityTasks =
                    ActivityInsServiceHelper.getActivityTasks("id",
                            new QFilter("wfcurtaskid","=",tasksTransferEventParams.get(0).get("taskId")));
            // No activity task is bound to this workflow task, so there is nothing to reassign.
            if (activityTasks==null||activityTasks.size()==0){
                return IEventServicePlugin.super.handleEvent(evt);
            }
            // transferId is a comma-separated id string whose pieces are trimmed and parsed, so
            // "12, 34" becomes [12, 34]; a non-numeric piece raises NumberFormatException, which
            // the catch logs.
            String transferIds = (String) map.get("transferId");
            // The opinion is rebuilt from its map form and sent as its value for the current
            // locale; getLong(0) below reads the id field queried above.
            LocaleString transferOpinion = LocaleString.fromMap((Map<String, Object>) map.get("transferOpinion"));
            //调用活动转单接口
            OperationResult operationResult = (OperationResult) HRMServiceHelper.invokeHRMPService(
                    "hrcs",
                    "IHRCSActivityService",
                    "assignTask",
                    new Object[]{activityTasks.get(0).getLong(0),
                            Arrays.stream(transferIds.split(",")).map(t -> Long.valueOf(t.trim())).collect(Collectors.toList()),
                            transferOpinion.getLocaleValue()});
            if (!operationResult.isSuccess()){
                LOGGER.error("ActivityResetParticipantPlugin.assignTask error:{}",
                        operationResult.getMessage());
            }
        } catch (Exception exception) {
            // Only the message is logged, so the stack trace is lost and the caller still receives
            // the default result.
            LOGGER.error("ActivityResetParticipantPlugin.handleEvent error:{}",
                    exception.getMessage());
        }
        LOGGER.info("ActivityResetParticipantPlugin.handleEvent end.");
        return IEventServicePlugin.super.handleEvent(evt);
    }
}

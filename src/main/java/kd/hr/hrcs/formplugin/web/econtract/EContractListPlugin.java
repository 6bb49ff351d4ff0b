/*
 * Runs electronic-contract signing actions from a list of records in the entity that serviceHelper
 * is bound to. beforeDoOperation catches Donothing operations by operate key and loads the first
 * selected row through getDyoInfo. It builds a SignReqParam from that record's fields and
 * attachments and calls an IHRCSEContractService method through HRMServiceHelper. It then shows
 * the outcome and, for signing actions, writes the returned contract number, URLs and flags back
 * with updateOne. The abolish action runs in two steps: it first opens a modal form, and
 * closedCallBack finishes the work once that form returns.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.econtract.ContractView;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.template.HRBasedataList;

import org.apache.commons.lang.StringUtils;

public final class EContractListPlugin extends HRBasedataList {
    private static final Log LOGGER = LogFactory.getLog(EContractListPlugin.class);
    /**
     * Bound to the same entity that the abolish form opens; it is used both to load records in
     * getDyoInfo and to save them with updateOne.
     */
    private HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_contractest");

    public EContractListPlugin() {
    }

    /**
     * Reacts only to Donothing operations, and keys that match no branch fall through silently.
     * Every branch loads a fresh copy of the record, so values shown on the list are never used
     * directly.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (!(args.getSource() instanceof Donothing)) {
            return;
        }

        Donothing op = (Donothing)args.getSource();
        String key = op.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // Only the first selected row is acted on and any other selected rows are ignored. With no
        // row selected the key is null, and the actions below refuse it in getDyoInfo.
        Object primaryKeyValue = listSelectedData.isEmpty() ? null : listSelectedData.get(0).getPrimaryKeyValue();
        DynamicObject dyoInfo;
        if ("tosign".equals(key)) {
            dyoInfo = this.getDyoInfo(primaryKeyValue);
            this.toSign(dyoInfo);
        } else if ("gethandsignurl".equals(key)) {
            dyoInfo = this.getDyoInfo(primaryKeyValue);
            this.getHandSignUrl(dyoInfo);
        } else if ("querysignstatus".equals(key)) {
            dyoInfo = this.getDyoInfo(primaryKeyValue);
            this.querysignstatus(dyoInfo);
        } else if ("previewanddown".equals(key)) {
            dyoInfo = this.getDyoInfo(primaryKeyValue);
            this.getprevanddwn(dyoInfo);
        } else if ("companysign".equals(key)) {
            dyoInfo = this.getDyoInfo(primaryKeyValue);
            this.companysign(dyoInfo);
        } else if ("contcancel".equals(key)) {
            dyoInfo = this.getDyoInfo(primaryKeyValue);
            this.cancle(dyoInfo);
        } else if ("abolishsignflow".equals(key)){
            dyoInfo = this.getDyoInfo(primaryKeyValue);
            // Opens a new record of the same entity in a modal dialog and passes the current
            // contract number as preContractNo. The close callback key matches the action id that
            // closedCallBack checks for.
            BillShowParameter fsp = new BillShowParameter();
            fsp.setFormId("hrcs_contractest");
            fsp.setCustomParam("preContractNo",dyoInfo.getString("number"));

            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, "abolishsignflow"));
            fsp.setCaption(ResManager.loadKDString("解除劳动合同", "EContractListPlugin_0", "hrmp-hbp-formplugin", new Object[0]));//"解除劳动合同"
            this.getView().showForm(fsp);
        }

    }

    /**
     * Handles only the abolishsignflow dialog. The returned map must hold the flag "1" under
     * "abolishsignflow", the primary key of the saved record under "operationResult" and the
     * earlier number under "preContractNo".
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if ("abolishsignflow".equals(actionId)) {

            Map<String, Object> returnData = (Map)closedCallBackEvent.getReturnData();
            // A null map, for example when the dialog closes without returning data, ends
            // processing here.
            if (returnData == null) {
                return;
            }

            String abolishFlag = (String)returnData.get("abolishsignflow");
            // Any flag other than "1", such as "0", stops processing before any service call.
            if (!HRStringUtils.equals("1", abolishFlag)) {
                return;
            }

            Object operationResult = returnData.get("operationResult");
            String preContractNo = (String)returnData.get("preContractNo");

            // Loads the record that the dialog saved, not the row selected in the list.
            DynamicObject dyoInfo = this.getDyoInfo(operationResult);

            abolishSignFlow(preContractNo, dyoInfo);
        }
    }

    /**
     * Calls the abolish service with the earlier contract number and parameters built from the new
     * record; a new record without attachments stops after the tip. It stores the returned contract
     * number, then follows the same auth branching as toSign, and it saves the record in both
     * branches.
     */
    private void abolishSignFlow(String number, DynamicObject dyoInfo) {
        boolean IsAuth = true;

        SignReqParam sqp =  this.getSignReqParam(dyoInfo);
        if (sqp == null) {
            return;
        }
        SignRespParam srp = (SignRespParam)HRMServiceHelper.invokeBizService("hrmp","hrcs", "IHRCSEContractService", "abolish",new Object[]{number,sqp});

        String authUrl = srp.getAuthUrl();
        dyoInfo.set("number", srp.getContractNo());
        if (StringUtils.isEmpty(authUrl)){
            String signHandUrl = srp.getHandSignUrl();
            dyoInfo.set("signurl",signHandUrl);
            dyoInfo.set("authstatus", IsAuth);
            this.getView().showSuccessNotification("getHandSignUrl success");
        } else {
            dyoInfo.set("authurl",authUrl);
            this.getView().showTipNotification("need auth and repeat getHandSignUrl");
        }
        serviceHelper.updateOne(dyoInfo);
    }

    /**
     * Requires a contract number and sends a cancel request. The result is only shown as a
     * notification and nothing is written back to the record.
     */
    private void cancle( DynamicObject dyoInfo) {
        String contractNo = dyoInfo.getString("number");
        if (StringUtils.isEmpty(contractNo)) {
            throw new KDBizException("contractNo is null");
        }
        SignReqParam sqp =  this.getSignReqParam(dyoInfo);

        LOGGER.info("to cancelNew contractNo{}", contractNo);
        // The argument order here is parameters then number, which is the reverse of the abolish
        // call.
        boolean cancelRst = (boolean)HRMServiceHelper.invokeBizService("hrmp","hrcs", "IHRCSEContractService", "cancelNew",new Object[]{sqp,contractNo});
        LOGGER.info("to cancelNew rst{}", cancelRst);
        if (cancelRst){
            this.getView().showSuccessNotification("success");
        } else{
            this.getView().showTipNotification("fail");
        }


    }

    /**
     * Requires a contract number and an attachment list; without attachments getSignReqParam has
     * already shown a tip and returned null. The service then shows the download and preview links
     * of the signed document.
     */
    private void companysign(DynamicObject dyoInfo) {

        String contractNo = dyoInfo.getString("number");
        if (StringUtils.isEmpty(contractNo)) {
            throw new KDBizException("contractNo is null");
        }

        Long econttmpid = dyoInfo.getLong("econttmp.id");
        LOGGER.info("to getprevanddwn contractNo{}", contractNo);

        SignReqParam sqp =  this.getSignReqParam(dyoInfo);
        if (sqp == null) {
            return;
        }
        // Copies only the template id and template type id from the full parameters. The third
        // constructor argument, which genSignReqParam fills from "autosign", is fixed to false
        // here, and the file list and person data are not carried over.
        SignReqParam signReqParam   =  new SignReqParam(sqp.getTemplateId(),sqp.getTemplateTypeId(),false);
        signReqParam.setLawEntityId(dyoInfo.getLong("lawentity.id"));

        SignRespParam srp = (SignRespParam)HRMServiceHelper.invokeBizService("hrmp","hrcs", "IHRCSEContractService", "signNew",new Object[]{signReqParam,contractNo});
        LOGGER.info("to getprevanddwn rst{}", srp);
        ContractView sealInfo = srp.getSealInfo();
        // Download URLs are comma-joined, so two URLs "a" and "b" display as "download:a,b".
        this.getView().showMessage("download:" + String.join(",", sealInfo.getDownloadUrlList()) + "\r previewpc:" +sealInfo.getPreviewOfPcUrl()
                + "\n previewmobile:"+ sealInfo.getPreviewOfMobileUrl());


    }


    /**
     * Requires a contract number and shows one download URL and the preview links from the
     * getPrevAndDownNew result.
     */
    private void getprevanddwn( DynamicObject dyoInfo) {
        String contractNo = dyoInfo.getString("number");
        if (StringUtils.isEmpty(contractNo)) {
            throw new KDBizException("contractNo is null");
        }
        SignReqParam sqp =  this.getSignReqParam(dyoInfo);

        LOGGER.info("to getprevanddwn contractNo{}", contractNo);
        SignRespParam srp = (SignRespParam)HRMServiceHelper.invokeBizService("hrmp","hrcs", "IHRCSEContractService", "getPrevAndDownNew",new Object[]{sqp,contractNo});
        LOGGER.info("to getprevanddwn rst{}", srp);
        ContractView sealInfo = srp.getSealInfo();
        this.getView().showMessage("download:" + sealInfo.getDownloadUrl() + "\r previewpc:" +sealInfo.getPreviewOfPcUrl()
                + "\n previewmobile:"+ sealInfo.getPreviewOfMobileUrl());

    }

    /**
     * Requires a contract number. The person and candidate ids are only logged, while the request
     * itself carries the full parameters.
     */
    private void querysignstatus( DynamicObject dyoInfo) {
        String contractNo = dyoInfo.getString("number");
        if (StringUtils.isEmpty(contractNo)) {
            throw new KDBizException("contractNo is null");
        }
        Long naturalId = dyoInfo.getLong("person.id");
        Long candidateId = dyoInfo.getLong("candidate.id");
        LOGGER.info("to querysignstatus personid{},candidate{}", naturalId, candidateId);

        SignReqParam signReqParam = this.getSignReqParam(dyoInfo);

        String signStatus = (String)HRMServiceHelper.invokeBizService("hrmp","hrcs", "IHRCSEContractService", "getAuthStatus",new Object[]{signReqParam,contractNo});
        LOGGER.info("to querysignstatus rst{}", signStatus);
        // Only the status string "2" counts as signed; every other value, null included, is
        // reported as still signing.
        if ("2".equals(signStatus)){
            this.getView().showSuccessNotification("sign success");
        }else {
            this.getView().showTipNotification("signing!");
        }
    }

    /**
     * Allowed only after authstatus was set true, which toSign and abolishSignFlow do when the
     * service returns no auth URL. Only the first attachment is read here.
     */
    private void getHandSignUrl( DynamicObject dyoInfo) {


        String contractNo = dyoInfo.getString("number");
        boolean authstatus = dyoInfo.getBoolean("authstatus");
        if (StringUtils.isEmpty(contractNo) ||!authstatus){
            throw new KDBizException("contractNo is null or unauth");
        }

        DynamicObjectCollection collection = dyoInfo.getDynamicObjectCollection("attachmentfield");

        // Assumes the attachment collection has at least one entry.
        DynamicObject fileinfo = collection.get(0).getDynamicObject("fbasedataid");
        String url = fileinfo.getString("url");
        String allFileName = fileinfo.getString("name");
        // Strips a trailing ".pdf" in any case, so "offer.pdf" gives "offer" and "a.pdf.pdf" gives
        // "a.pdf"; a name without it, such as "offer.docx", is kept whole.
        String fileName = StringUtils.removeEndIgnoreCase(allFileName, ".pdf");
        SignReqParam sqp =  this.genSignReqParam(dyoInfo,fileName,url);

        LOGGER.info("to getHandSignUrl personid{},candidate{}", sqp.getNaturalId(), sqp.getCandidateId());
        SignRespParam srp = (SignRespParam)HRMServiceHelper.invokeBizService("hrmp","hrcs", "IHRCSEContractService", "getHandSignUrl",new Object[]{contractNo,sqp});
        LOGGER.info("to getHandSignUrl rst{}", srp);
        String handSignUrl = srp.getHandSignUrl();
        dyoInfo.set("signurl",handSignUrl);
        // signurl is set before this check, but the exception skips updateOne, so the stored
        // record keeps its earlier URL.
        if (StringUtils.isEmpty(handSignUrl)){
            throw new KDBizException("can not get handsign url");
        }
        this.getView().showSuccessNotification("getHandSignUrl success");
        serviceHelper.updateOne(dyoInfo);

    }

    /**
     * The ishandsign guard lets each record start signing only once. The flag is set before the
     * result is examined and is saved in either branch, so a second click is refused.
     */
    private void toSign(DynamicObject dyoInfo) {

        boolean  ishandsign = dyoInfo.getBoolean("ishandsign");
        if (ishandsign){
            this.getView().showTipNotification("repeat sign");
            return;
        }
        SignReqParam sqp =  this.getSignReqParam(dyoInfo);
        if (sqp == null) {
            return;
        }
        LOGGER.info("to sign personid{},candidate{}", sqp.getNaturalId(), sqp.getCandidateId());
        SignRespParam signRespParam = (SignRespParam)HRMServiceHelper.invokeBizService("hrmp","hrcs", "IHRCSEContractService", "toSign",new Object[]{sqp});
        LOGGER.info("to sign rst{}", signRespParam);
        dyoInfo.set("ishandsign",true);

        String authUrl = signRespParam.getAuthUrl();
        String contractNo = signRespParam.getContractNo();
        // Overwrites the record number with the one the service assigned, and the later actions
        // require that number to be present.
        dyoInfo.set("number", contractNo);
        // An empty auth URL means no authentication is pending, so the hand-sign URL is stored and
        // authstatus is set true. Otherwise only authurl is stored and authstatus is left as it
        // was, so getHandSignUrl keeps refusing the record.
        if (StringUtils.isEmpty(authUrl)){
            String signHandUrl = signRespParam.getHandSignUrl();
            dyoInfo.set("signurl",signHandUrl);
            dyoInfo.set("authstatus", true);
            this.getView().showSuccessNotification("getHandSignUrl success");
        } else {
            dyoInfo.set("authurl",authUrl);
            this.getView().showTipNotification("need auth and repeat getHandSignUrl");
        }
        serviceHelper.updateOne(dyoInfo);
    }

    /**
     * Returns null after showing a tip when there are no attachments. Otherwise it adds every
     * attachment, in collection order, as a name without a trailing ".pdf" together with its URL.
     */
    private SignReqParam getSignReqParam(DynamicObject dyoInfo) {
        DynamicObjectCollection collection = dyoInfo.getDynamicObjectCollection("attachmentfield");
        if (collection.isEmpty()){
            this.getView().showTipNotification("file is null");
            return null;
        }
        SignReqParam sqp =  this.genSignReqParam(dyoInfo,"","");

        for (DynamicObject collectionItem : collection) {
            DynamicObject fileinfo = collectionItem.getDynamicObject("fbasedataid");
            String url = fileinfo.getString("url");
            String allFileName = fileinfo.getString("name");
            String fileName = StringUtils.removeEndIgnoreCase(allFileName, ".pdf");
            sqp.addFile(fileName,url);
        }
        return sqp;
    }

    private SignReqParam genSignReqParam(DynamicObject dyoInfo,String fileName, String filePath){
        // The constructor already receives the econttmp id; the branch below may replace it and
        // also sets the template type.
        SignReqParam signReqParam = new SignReqParam(dyoInfo.getLong("econttmp.id"),null,dyoInfo.getBoolean("autosign"));
        signReqParam.setLawEntityId(dyoInfo.getLong("lawentity.id"));
        signReqParam.setSignMode(dyoInfo.getString("signmode"));
        signReqParam.setHandSignFrontUrl(dyoInfo.getString("handsignfronturl"));
        signReqParam.setAuthFrontUrl(dyoInfo.getString("authfronturl"));
        signReqParam.setNaturalId(dyoInfo.getLong("person.id"));
        signReqParam.setCandidateId(dyoInfo.getLong("candidate.id"));
        signReqParam.setName(dyoInfo.getString("name"));
        signReqParam.setIdentity(dyoInfo.getString("identity"));
        signReqParam.setMobile(dyoInfo.getString("mobile"));
        signReqParam.setBusinessId(dyoInfo.getString("businessid"));
        signReqParam.setAppNum(dyoInfo.getString("appnum"));
        signReqParam.setCloud(dyoInfo.getString("cloud"));
        // When both a template type and a template are set, only the template id is sent and the
        // type is cleared. For example, type 10 with template 20 sends template 20 and no type,
        // while type 10 alone sends type 10 and no template id.
        if (dyoInfo.getDynamicObject("templatetype")!= null &&dyoInfo.getDynamicObject("econttmp")!= null){
            signReqParam.setTemplateTypeId(null);
            signReqParam.setTemplateId(dyoInfo.getDynamicObject("econttmp").getLong("id"));
        }else {
            if (dyoInfo.getDynamicObject("templatetype")!= null){
                signReqParam.setTemplateTypeId(dyoInfo.getDynamicObject("templatetype").getLong("id"));
            }
            if (dyoInfo.getDynamicObject("econttmp")!= null){
                signReqParam.setTemplateId(dyoInfo.getDynamicObject("econttmp").getLong("id"));
            }
        }
        // Sends the identity type id as a decimal string, so 5 becomes "5"; this line expects
        // identitytype to be filled.
        signReqParam.setIdentityType(String.valueOf(dyoInfo.getDynamicObject("identitytype").getLong("id")));
        return signReqParam;
    }

    /**
     * Loads a single record by primary key with a fixed field list. Every field that the methods
     * above read or set comes from this list, so a newly used field has to be added here as well.
     */
    private DynamicObject getDyoInfo(Object primaryKeyValue) {

        if (primaryKeyValue == null) {
            throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "EContractListPlugin_1", "hrmp-hrcs-formplugin"));
        }
        String selectField = "number,econttmp,person,candidate,name,mobile,cloud,org,identity,templatetype,identitytype,businessid,appnum,autosign,signmode,handsignfronturl,authfronturl,authstatus,ishandsign,attachmentfield,authurl,signurl,personsignway,lawentity,expirestime";

        return this.serviceHelper.queryOne(selectField,primaryKeyValue);
    }
}

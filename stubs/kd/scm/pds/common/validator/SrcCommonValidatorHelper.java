/*
 * Replacement of the shared sourcing library: runs the validators of an operation on a bill. The
 * validators (ISrcValidator) are those registered under "<entity>_<operation key>" in
 * extplugins.properties (e.g. "src_negotiatebill_negopen"); each one checks the bill on its own.
 */
package kd.scm.pds.common.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

public class SrcCommonValidatorHelper {

    /** The messages of the validators that failed, in order; empty when the bill passes. */
    public static List<String> validate(DynamicObject billObj, String entityId, String operateKey, IFormView view) {
        return validate(billObj, entityId, operateKey, view, null);
    }

    public static List<String> validate(DynamicObject billObj, String entityId, String operateKey, IFormView view,
            Map<String, Object> paramMap) {
        List<String> messages = new ArrayList<>();
        List<ISrcValidator> validators = ExtPluginFactory.getInstance().getExtPluginInstances(getValidatorName(entityId, operateKey));
        for (ISrcValidator validator : validators) {
            SrcValidatorData data = new SrcValidatorData();
            data.setBillObj(billObj);
            data.setEntityId(entityId);
            data.setOperation(operateKey);
            data.setView(view);
            data.setParamMap(paramMap);
            validator.validate(data);
            if (!data.isSucced()) {
                boolean hasMessage = data.getMessage() != null && !data.getMessage().trim().isEmpty();
                messages.add(hasMessage ? data.getMessage() : ResManager.loadKDString("校验不通过。",
                        "SrcCommonValidatorHelper_0", "scm-pds-common"));
            }
        }
        return messages;
    }

    /** The name the validators of an operation on an entity are registered under. */
    public static String getValidatorName(String entityId, String operateKey) {
        return entityId + '_' + operateKey;
    }
}

// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the host's part: runs one operation of one plug-in on bills of the data file, then writes the
 * store back. Usage: data.json plugInClass entity operationKey billId... [--yes] [--confirm KEY]
 */
public class OperationRunner {

    /** What an operation printed, and whether it went through. */
    public static class Result {
        public final List<String> messages = new ArrayList<>();
        public boolean done;

        private void print(String message) {
            messages.add(message);
            System.out.println(message);
        }
    }

    private static final Map<String, String> STATUS = Map.of("submit", "B", "unsubmit", "A", "audit", "C", "unaudit", "A");

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        boolean yes = rest.remove("--yes");
        String confirmKey = null;
        int confirm = rest.indexOf("--confirm");
        if (confirm >= 0) {
            confirmKey = rest.remove(confirm + 1);
            rest.remove(confirm);
        }
        if (rest.size() < 5) {
            System.err.println("usage: data.json plugInClass entity operationKey billId... [--yes] [--confirm KEY]");
            System.exit(2);
        }
        Path file = Path.of(rest.get(0));
        DataStore.read(file);
        run(rest.get(1), rest.get(2), rest.get(3), new ArrayList<>(rest.subList(4, rest.size())), yes, confirmKey);
        DataStore.write(file);
    }

    public static Result run(String plugInClass, String entityName, String operationKey, List<Object> billIds,
                             boolean yes, String confirmKey) throws ReflectiveOperationException {
        Result result = new Result();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : billIds) {
            DynamicObject[] found = kd.bos.servicehelper.BusinessDataServiceHelper.load(new Object[]{id}, type);
            if (found.length == 0) {
                result.print("[Error] " + id + ": no such bill in " + entityName);
            } else {
                bills.add(found[0]);
            }
        }
        OperateOption option = new OperateOption();
        if (confirmKey != null) {
            option.setVariableValue("interactionconfirmresult", "{\"" + confirmKey + "\":true}");
        }
        OperationResult operationResult = new OperationResult();
        AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(plugInClass)
                .getDeclaredConstructor().newInstance();
        plugIn.initialize(type, option, operationResult);
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validatorsArgs);

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            valid.add(new ExtendedDataEntity(bills.get(i), i));
        }
        // Any warning stops the whole operation unless --yes was given. Errors and fatal errors
        // only drop the bill they name.
        boolean warned = false;
        for (AbstractValidator validator : validatorsArgs.getValidators()) {
            ExtendedDataEntity[] entities = valid.toArray(new ExtendedDataEntity[0]);
            validator.initialize(operationKey, entities);
            try {
                validator.validate();
            } catch (KDBizException e) {
                Arrays.stream(entities).forEach(d -> validator.addErrorMessage(d, e.getMessage()));
            }
            for (ValidationErrorInfo info : validator.getErrorInfos()) {
                result.print(describe(info, bills));
                warned |= info.getLevel() == ErrorLevel.Warning;
                if (info.getLevel() != ErrorLevel.Warning) {
                    valid.removeIf(d -> DataStore.key(d.getDataEntity().getPkValue()).equals(DataStore.key(info.getPkValue())));
                }
            }
        }
        if (warned && !yes) {
            result.print("Operation " + operationKey + " stopped: confirm the warnings with --yes");
            return result;
        }
        if (valid.isEmpty()) {
            result.print("Operation " + operationKey + " not done: no bill left");
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
        plugIn.beforeExecuteOperationTransaction(before);
        DynamicObject[] entities = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (!before.cancel) {
            // A copy of the whole store plays the part of the host's transaction. On a
            // KDInteractionException or any other RuntimeException the copy is put back, so
            // nothing saved in begin or end survives.
            var snapshot = DataStore.snapshot();
            try {
                // auditdate and auditor are set before beginOperationTransaction sees the bills,
                // and billstatus only after it, both before the save.
                if ("audit".equals(operationKey)) {
                    Date now = new Date();
                    DynamicObject user = DataStore.currentUser();
                    for (DynamicObject bill : entities) {
                        bill.set("auditdate", now);
                        bill.set("auditor", user);
                    }
                }
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, entities));
                if (STATUS.containsKey(operationKey)) {
                    Arrays.stream(entities).forEach(b -> b.set("billstatus", STATUS.get(operationKey)));
                }
                SaveServiceHelper.save(entities);
                plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, entities));
                result.done = true;
            } catch (KDInteractionException e) {
                DataStore.restore(snapshot);
                result.print("[Question " + e.getKey() + "] " + e.getContext().getOperateInfos().stream()
                        .map(i -> i.getMessage()).collect(Collectors.joining(" ")) + " (confirm with --confirm " + e.getKey() + ")");
            } catch (RuntimeException e) {
                DataStore.restore(snapshot);
                result.print("[Error] operation failed and was rolled back: " + e);
            }
        }
        // afterExecuteOperationTransaction runs only when the transaction finished, and outside
        // the snapshot, so what it saves is not rolled back here.
        if (result.done) {
            plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, entities));
        }
        operationResult.getAllErrorInfo().forEach(info -> result.print(describe(info, bills)));
        result.print("Operation " + operationKey + (result.done ? " done for " + entities.length + " bill(s)" : " not done"));
        return result;
    }

    private static String describe(ValidationErrorInfo info, List<DynamicObject> bills) {
        String billNo = bills.stream().filter(b -> DataStore.key(b.getPkValue()).equals(DataStore.key(info.getPkValue())))
                .map(b -> b.getString("billno")).findFirst().orElse(null);
        return "[" + info.getLevel() + "] " + (billNo != null ? billNo : DataStore.key(info.getPkValue())) + ": " + info.getMessage();
    }
}

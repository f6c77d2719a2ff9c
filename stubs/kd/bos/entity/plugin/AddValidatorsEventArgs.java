// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<>();

    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }
}

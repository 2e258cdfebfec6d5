/*
 * Checks DeliveryOption.checkConflict on lists of options. The passing cases hold at most one kind
 * of Raw, WithHeader or PureRaw, alone or with Hidden, repeats included. The failing cases each
 * hold two different kinds of those three and expect an IllegalArgumentException.
 */
package com.vellelia.cms2.model;

import static com.vellelia.cms2.model.Page.DeliveryOption.Hidden;
import static com.vellelia.cms2.model.Page.DeliveryOption.PureRaw;
import static com.vellelia.cms2.model.Page.DeliveryOption.Raw;
import static com.vellelia.cms2.model.Page.DeliveryOption.WithHeader;
import static org.junit.Assert.fail;

import com.vellelia.cms2.model.Page.DeliveryOption;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class DeliveryOptionTest {

    @Test
    public void compatibleOptionsPass() {
        DeliveryOption.checkConflict(Collections.<DeliveryOption>emptyList());
        DeliveryOption.checkConflict(Arrays.asList(WithHeader, Hidden));
        // A repeated PureRaw is not a conflict with itself.
        DeliveryOption.checkConflict(Arrays.asList(Hidden, PureRaw, PureRaw));
        DeliveryOption.checkConflict(Arrays.asList(Raw, Hidden));
    }

    @Test
    public void wrappingOptionsExcludeEachOther() {
        // The last group holds three options, and Hidden among them does not prevent the
        // PureRaw/Raw conflict.
        for (DeliveryOption[] pair : new DeliveryOption[][] { { Raw, WithHeader }, { WithHeader, PureRaw },
                { PureRaw, Hidden, Raw } }) {
            try {
                DeliveryOption.checkConflict(Arrays.asList(pair));
                fail("no conflict found in " + Arrays.toString(pair));
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}

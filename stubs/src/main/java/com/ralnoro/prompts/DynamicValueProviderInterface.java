/* Stand-in for the vendor platform's marker of value providers that compute their values at run time (see README, "Stand-ins"). */
package com.ralnoro.prompts;

import com.ralnoro.storage.valueprovider.ValueProviderInterface;

/** A value provider whose values come from data at run time rather than a fixed list. */
public interface DynamicValueProviderInterface extends ValueProviderInterface {
}

/* Stand-in for the vendor platform's ServiceUrlResolver (see README, "Stand-ins"). */
package com.ralnoro.services.information.util;

public class ServiceUrlResolver {
}

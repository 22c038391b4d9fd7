/* Stand-in for the vendor's storage client library: PerformanceTuning, the tuning settings of an OLAP data set. The OLAP stand-in has none to tune; the project's code only passes it on. See README, "Stand-ins". */
package com.ralnoro.storage.olap;

public class PerformanceTuning {
}

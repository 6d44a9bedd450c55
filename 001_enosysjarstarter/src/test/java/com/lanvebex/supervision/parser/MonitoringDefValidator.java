package com.lanvebex.supervision.parser;

import com.lanvebex.enosysteminfra.enosysjarstarter.Probe;

/** Probe under the monitoring definition validator's name, which the launcher treats apart. */
public class MonitoringDefValidator extends Probe {
}

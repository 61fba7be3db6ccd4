/* Stand-in for the hypervisor: a finished task and its properties. */
package com.selretec.vimwrapper;

import java.util.List;
import java.util.Map;

public interface IVimTask {

	Map<String, Object> retrieveLocalProperties(List<String> names);
}

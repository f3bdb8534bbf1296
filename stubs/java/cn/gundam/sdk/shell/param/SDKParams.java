// Stand-in for the UC game SDK's SDKParams: a plain map of named call parameters.
package cn.gundam.sdk.shell.param;

import java.util.HashMap;

public class SDKParams extends HashMap<String, Object> {
}

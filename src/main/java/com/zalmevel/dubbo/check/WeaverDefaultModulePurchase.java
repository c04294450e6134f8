/*
 * Rejects a Dubbo invocation when the tenant has not purchased the module that the called service
 * requires. checkPurchase gets the implementation classes of the invoked interface from
 * ReflectionsUtils and asks getModuleFlag which module flag, if any, each one needs for this call.
 * It then resolves the tenant from several contexts and asks the WeaverModulePurchaseClient bean
 * whether that tenant owns the module. Each failure ends the call with an exception: a missing
 * tenant or bean, a failed purchase lookup, or an unpurchased module.
 */
package com.zalmevel.dubbo.check;

import com.zalmevel.annotation.AddSentinel;
import com.zalmevel.annotation.WeaverSentinel;
import com.zalmevel.common.base.inherit.InheritThreadLocalContainer;
import com.zalmevel.context.WeaverSentinelContext;
import com.zalmevel.dubbo.AbstractSentinelOperate;
import com.zalmevel.enums.SentinelExceptionEnum;
import com.zalmevel.exception.WeaverPurchaseException;
import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;
import com.zalmevel.purchase.WeaverModulePurchaseClient;
import com.zalmevel.utils.ReflectionsUtils;
import com.zalmevel.utils.SentinelEnvUntil;
import com.zalmevel.utils.SpringContextHolder;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.BaseServiceMetadata;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcInvocation;
import org.apache.dubbo.rpc.support.RpcUtils;
import org.springframework.util.CollectionUtils;

public class WeaverDefaultModulePurchase extends AbstractSentinelOperate implements WeaverModulePurchase {

    @Override
    @SneakyThrows
    public void checkPurchase(Invocation invocation) {
        // This is a global switch read through the environment adapter; when it is off, no check
        // runs and the call proceeds.
        if (!SentinelEnvUntil.isPurchase()) {
            return;
        }
        // This cast requires Dubbo to pass an RpcInvocation; any other Invocation type throws
        // ClassCastException.
        RpcInvocation rpcInvocation = (RpcInvocation) invocation;
        Set<Class<?>> serviceImpl = ReflectionsUtils.getSubTypesOfByService(rpcInvocation.getServiceName());

        // An empty or null set means no check, so the call passes.
        if (!CollectionUtils.isEmpty(serviceImpl)) {
            for (Class<?> item : serviceImpl) {
                // Every implementation is checked, and the first one whose non-empty flag is not
                // purchased throws.
                String moduleFlag = getModuleFlag(item, rpcInvocation, invocation);
                if (StringUtils.isNotEmpty(moduleFlag)) {
                    String tenantId = "";
                    // 设置租户信息
                    if (StringUtils.isNotEmpty(TenantRpcContext.getTenantKey())) {
                        tenantId = TenantRpcContext.getTenantKey();
                    } else {
                        tenantId = WeaverSentinelContext.getSentinelContext().getTenantKey();
                        if (StringUtils.isEmpty(tenantId))
                            tenantId = RpcContext.getContext().getAttachment("tenantKey");
                        if (StringUtils.isEmpty(tenantId)) tenantId = InheritThreadLocalContainer.get();
                        // If all four sources are empty, the call ends here, before any purchase
                        // lookup.
                        if (StringUtils.isEmpty(tenantId))
                            throw new IllegalArgumentException("WeaverDefaultModulePurchase tenantId is not null," +
                                    "serviceUniqueName=[" + rpcInvocation.getTargetServiceUniqueName());
                    }
                    // 判断是否采购
                    WeaverModulePurchaseClient weaverModulePurchase = null;
                    try {
                        // The bean is fetched again for each implementation that needs a check;
                        // any failure, including a missing bean, becomes an
                        // IllegalArgumentException that keeps the cause.
                        weaverModulePurchase = SpringContextHolder.getBean(WeaverModulePurchaseClient.class);
                    } catch (Throwable ex) {
                        throw new IllegalArgumentException("get [WeaverModulePurchaseClient] bean is error", ex);
                    }

                    boolean isPurchase = false;
                    try {
                        // Errors from the purchase service are wrapped so that the message carries
                        // the module, tenant and service key.
                        isPurchase = weaverModulePurchase.isPurchase(moduleFlag, tenantId);
                    } catch (Throwable ex) {
                        throw new RuntimeException("调用判断模块是否采购接口失败," +
                                "moduleFlag=[" + moduleFlag + "],tenantId=[" + tenantId + "]," +
                                "serviceUniqueName=[" + rpcInvocation.getTargetServiceUniqueName() + "]", ex);
                    }
                    // A false answer throws WeaverPurchaseException, which sets a denied purchase
                    // apart from the lookup errors above.
                    if (!isPurchase)
                        throw new WeaverPurchaseException("not included in the purchase," +
                                "moduleFlag=[" + moduleFlag + "],tenantKey=[" + tenantId + "]，" +
                                "serviceUniqueName=[" + rpcInvocation.getTargetServiceUniqueName() + "]");
                }
            }
        }
    }

    /**
     * 1. 判断 获取版本和分组
     * 2. 判断获取方法
     * 3. 获取模块标识
     */
    private String getModuleFlag(Class<?> service, RpcInvocation rpcInvocation, Invocation invocation) throws NoSuchMethodException {
        String moduleFlag = "";
        // A class without WeaverSentinel, checked with inheritance, gets an empty flag and so no
        // check.
        WeaverSentinel annotation = service.getAnnotation(WeaverSentinel.class);
        if (null != annotation) {
            // The key built from the invoked interface name with this class's group and version
            // must equal the call's target unique name, so an implementation for another group or
            // version is skipped.
            String serviceKey = BaseServiceMetadata.buildServiceKey(rpcInvocation.getServiceName(), annotation.group(), annotation.version());
            if (serviceKey.equals(rpcInvocation.getTargetServiceUniqueName())) {
                // getMethod finds only public methods, inherited ones included; if nothing matches
                // the invoked name and parameter types, NoSuchMethodException leaves checkPurchase
                // unchecked through SneakyThrows.
                Method method = service.getMethod(RpcUtils.getMethodName(rpcInvocation), RpcUtils.getParameterTypes(invocation));
                // 有注解的判断
                AddSentinel addSentinel = method.getAnnotation(AddSentinel.class);
                if (null == addSentinel) {
                    addSentinel = service.getAnnotation(AddSentinel.class);
                }
                if (null == addSentinel) {
                    return moduleFlag;
                }

                // Enum names are compared, and only NO_PURCHASE or ALL turn on the check; e.g.
                // exception = {NO_PURCHASE} checks, while a list holding neither returns the empty
                // flag.
                boolean isCheckFlag = Arrays.stream(addSentinel.exception())
                        .map(Enum::name).anyMatch(item -> item.equals(SentinelExceptionEnum.NO_PURCHASE.name())
                                || item.equals(SentinelExceptionEnum.ALL.name()));
                if (isCheckFlag) {
                    // 获取模块标识
                    moduleFlag = addSentinel.moduleFlag();
                    // The module flag comes from AddSentinel first, then from WeaverSentinel; if
                    // both are empty, the misconfiguration is raised at call time.
                    if (StringUtils.isEmpty(moduleFlag)) {
                        moduleFlag = annotation.moduleFlag();
                    }
                    if (StringUtils.isEmpty(moduleFlag)) {
                        throw new IllegalArgumentException("如果异常类型定义了包含NO_PURCHASE 或者 ALL, 必须要添加模块标识," +
                                "serviceUniqueName=[" + rpcInvocation.getTargetServiceUniqueName() + "]");
                    }
                    return moduleFlag;
                }
            }
        }
        return moduleFlag;
    }
}

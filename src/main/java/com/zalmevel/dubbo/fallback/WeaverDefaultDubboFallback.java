/*
 * Turns failed Dubbo consumer calls into substitute results. It finds an implementation class of
 * the called service whose method carries an AddSentinel annotation listing the failure kind, then
 * calls that method with the original arguments. The three entry points classify the failure
 * (network, no provider, degrade or no purchase) and check the downgrade switches. They share
 * matchSentinelResult for the lookup and filterDegradeResult to pick one class when several match.
 * When nothing matches, RPC failures are rethrown, degrade blocks go to the global Sentinel
 * consumer fallback, and purchase failures come back wrapped in a result.
 */
package com.zalmevel.dubbo.fallback;

import com.alibaba.csp.sentinel.adapter.dubbo.config.DubboAdapterGlobalConfig;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeException;
import com.google.common.collect.Lists;
import com.zalmevel.annotation.AddSentinel;
import com.zalmevel.common.util.DegradeUtil;
import com.zalmevel.context.WeaverSentinelContext;
import com.zalmevel.dubbo.AbstractSentinelOperate;
import com.zalmevel.entity.SentinelResult;
import com.zalmevel.enums.SentinelExceptionEnum;
import com.zalmevel.exception.WeaverPurchaseException;
import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboRpcRelationClient;
import com.zalmevel.utils.ReflectionsUtils;
import com.zalmevel.utils.SentinelEnvUntil;
import com.zalmevel.utils.WeaverDubboSentinelUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.dubbo.common.BaseServiceMetadata;
import org.apache.dubbo.common.constants.CommonConstants;
import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcInvocation;
import org.apache.dubbo.rpc.support.RpcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import static com.zalmevel.enums.SentinelExceptionEnum.ALL;
import static com.zalmevel.enums.SentinelExceptionEnum.DEGRADE;
import static com.zalmevel.enums.SentinelExceptionEnum.NO_PROVIDER;
import static com.zalmevel.enums.SentinelExceptionEnum.NO_PURCHASE;

public class WeaverDefaultDubboFallback extends AbstractSentinelOperate implements WeaverDubboFallback{

    private static final Logger LOGGER = LoggerFactory.getLogger(WeaverDefaultDubboFallback.class);



    /**
     * Used when an unavailable provider belongs to a service marked offline: the call is
     * reclassified as a purchase failure so purchase fallbacks apply.
     */
    private Result convertPurchaseHandleFallback(Invocation invocation){
        return purchaseHandleFallback(invocation,new WeaverPurchaseException("no provider convert purchase"));
    }

    @SneakyThrows
    @Override
    public Result rpcHandleFallback(Invocation invocation, Throwable rpcException) {
        try {
            String exceptionType = "";
            // Only network and no-provider failures set this flag, so any other exception skips
            // the lookup and is rethrown at the end.
            boolean isFallBack=false;


            if (WeaverDubboSentinelUtil.isRpcNetWorkException(rpcException)){
                exceptionType=SentinelExceptionEnum.NETWORK.name();
                isFallBack=true;
            }else if (WeaverDubboSentinelUtil.isRpcNoProviderException(rpcException)){
                exceptionType=SentinelExceptionEnum.NO_PROVIDER.name();

                if (SentinelEnvUntil.isConvertPurchase()){
                    RpcInvocation rpcInvocation = (RpcInvocation) invocation;
                    // Group and version are parsed from the target service key; the default
                    // version constant is passed to the offline lookup as an empty string.
                    String group = BaseServiceMetadata.groupFromServiceKey(rpcInvocation.getTargetServiceUniqueName());
                    String version = BaseServiceMetadata.versionFromServiceKey(rpcInvocation.getTargetServiceUniqueName());
                    boolean isOffline = MetadataDubboRpcRelationClient.isOfflineService(rpcInvocation.getServiceName(), CommonConstants.DEFAULT_VERSION.equals(version) ? "" : version, group);
                    // An offline service returns the purchase fallback result straight away,
                    // bypassing the downgrade switches checked below.
                    if (isOffline){
                        return convertPurchaseHandleFallback(invocation);
                    }
                }

                isFallBack=true;
            }

            if (isFallBack){
                // Both the global downgrade setting and the per-call context flag must be on;
                // otherwise control falls through to rethrowing rpcException.
                if (SentinelEnvUntil.isDowngradeEnabled() && WeaverSentinelContext.getSentinelContext().isDowngrade()) {
                    SentinelResult sentinelResult = matchSentinelResult(invocation, exceptionType);
                    if (sentinelResult.getIsFallBack()){
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.info("sentinel downgrade rpc inbound,exceptionType->[{}],sentinelResult->[{}]", exceptionType,sentinelResult);
                        }
                        Object result = invoke(sentinelResult.getMethod(),sentinelResult.getArgs(),sentinelResult.getService());
                        // The fallback method's return value becomes a normal successful result,
                        // so the caller sees no exception.
                        return AsyncRpcResult.newDefaultAsyncResult(result,null,invocation);
                    }
                }
            }

        }catch (Throwable ex){
            // A failure inside the fallback itself is logged alongside the original exception and
            // returned as an exceptional result rather than thrown.
            LOGGER.error("rpc异常降级出现错误,errormessage->[{}],捕获rpcException异常,errormessage->[{}],请检查降级逻辑",ex,rpcException);
            return AsyncRpcResult.newDefaultAsyncResult(ex,invocation);
        }
        // Reached when the exception was not recognised or no fallback matched; it sits outside
        // the try, so the catch above never sees it, and SneakyThrows lets the Throwable pass
        // without a throws clause.
        throw rpcException;
    }


    @Override
    public Result degradeHandleFallback(Invoker<?> invoker, Invocation invocation, Throwable ex) {
        try {
            // Only a DegradeException triggers the annotation lookup, matched under the DEGRADE
            // kind; other block exceptions go straight to the global handler.
            if (ex instanceof DegradeException){
                if (SentinelEnvUntil.isDowngradeEnabled() && WeaverSentinelContext.getSentinelContext().isDowngrade()) {
                    SentinelResult sentinelResult = matchSentinelResult(invocation, DEGRADE.name());
                    if (sentinelResult.getIsFallBack()){
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.info("sentinel downgrade degrade inbound,exception->[{}],sentinelResult->[{}]", ex,sentinelResult);
                        }
                        Object result = invoke(sentinelResult.getMethod(),sentinelResult.getArgs(),sentinelResult.getService());
                        return AsyncRpcResult.newDefaultAsyncResult(result,null,invocation);
                    }
                }
            }
        }catch (Throwable cex){
            LOGGER.error("熔断异常降级出现错误,请检查降级逻辑",cex);
            // If the annotated fallback itself fails, the global Sentinel consumer fallback still
            // answers, and its result is returned instead of cex.
            return DubboAdapterGlobalConfig.getConsumerFallback().handle(invoker,invocation,(BlockException) ex);
        }

        // Used when no annotated fallback applies; ex is cast to BlockException, so callers are
        // expected to pass one.
        return DubboAdapterGlobalConfig.getConsumerFallback().handle(invoker,invocation,(BlockException) ex);
    }

    @Override
    public Result purchaseHandleFallback(Invocation invocation,WeaverPurchaseException exception) {
        try {
            // Unlike the other two handlers, only the per-call context flag is consulted here, not
            // the global downgrade setting.
            if (WeaverSentinelContext.getSentinelContext().isDowngrade()) {
                SentinelResult sentinelResult = matchSentinelResult(invocation, NO_PURCHASE.name());
                if (sentinelResult.getIsFallBack()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.info("sentinel purchase inbound,exceptionType->[{}],sentinelResult->[{}]",NO_PURCHASE.name(),sentinelResult);
                    }
                    Object result = invoke(sentinelResult.getMethod(),sentinelResult.getArgs(),sentinelResult.getService());
                    return AsyncRpcResult.newDefaultAsyncResult(result,null,invocation);
                }
            }
        }catch (Throwable ex){
            LOGGER.error("采购异常降级出现错误,errormessage->[{}],捕获weaverPurchaseException异常,errormessage->[{}],请检查降级逻辑",ex,exception);
            return AsyncRpcResult.newDefaultAsyncResult(ex,invocation);
        }
        // Without a match, the purchase exception is returned inside the result instead of being
        // thrown.
        return AsyncRpcResult.newDefaultAsyncResult(exception,invocation);
    }


    /**
     * Collects each candidate class that accepts this invocation and whose annotation lists the
     * failure kind, then lets filterDegradeResult choose one; an empty class set or no match
     * yields a SentinelResult with isFallBack false.
     */
    @SneakyThrows
    private SentinelResult matchSentinelResult(Invocation invocation,String sentinelException){
        List<SentinelResult> resultList=null;
        RpcInvocation rpcInvocation = (RpcInvocation) invocation;
        Set<Class<?>> serviceImpl = ReflectionsUtils.getSubTypesOfByService(rpcInvocation.getServiceName());
        if (!CollectionUtils.isEmpty(serviceImpl)){
            resultList= Lists.newArrayList();
            for (Class<?> item: serviceImpl) {
                boolean isSentinel = isSentinelService(item, rpcInvocation);
                if (isSentinel){
                    // getMethod looks up a public method with the invocation's name and parameter
                    // types; a missing one throws NoSuchMethodException, which SneakyThrows
                    // propagates unchecked.
                    Method method = item.getMethod(RpcUtils.getMethodName(invocation), RpcUtils.getParameterTypes(invocation));
                    AddSentinel sentinelAnnotation = getSentinelAnnotation(item, method);
                    if (null!=sentinelAnnotation){
                        boolean matchException = checkSentinelException(sentinelException, sentinelAnnotation.exception());
                        if (matchException){
                            SentinelResult sentinelResult = SentinelResult.builder()
                                    .service(item)
                                    .method(method)
                                    .args(RpcUtils.getArguments(invocation))
                                    .isFallBack(true)
                                    .build();
                            resultList.add(sentinelResult);
                        }else {
                            // A no-provider failure on a class whose annotation lacks NO_PROVIDER
                            // restarts the whole lookup as NO_PURCHASE when conversion is enabled,
                            // discarding matches collected so far.
                            if (NO_PROVIDER.name().equals(sentinelException) && SentinelEnvUntil.isConvertFallBack()){
                                return matchSentinelResult(invocation,NO_PURCHASE.name());
                            }
                        }
                    }
                }
            }
        }
        if (!CollectionUtils.isEmpty(resultList)){

            return filterDegradeResult(resultList);
        }
        return new SentinelResult(false);
    }


    /**
     * ALL in the annotation matches any kind; otherwise the names must match exactly, e.g. target
     * {DEGRADE} with source NETWORK gives false, while {ALL} gives true; an empty target never
     * matches.
     */
    private boolean checkSentinelException(String source,SentinelExceptionEnum[] target){

        List<String> convertTarget = Arrays.stream(target).map(SentinelExceptionEnum::name).collect(Collectors.toList());

        if (convertTarget.contains(ALL.name())){
            return true;
        }else {
            return convertTarget.contains(source);
        }

    }

    /**
     * DegradeUtil narrows the matched classes; if it keeps none, the first match in collection
     * order wins, otherwise the match whose class equals the first kept class is returned.
     */
    private SentinelResult filterDegradeResult(List<SentinelResult> list){
        List<Class<?>> convertResult = list.stream().map(SentinelResult::getService).collect(Collectors.toList());
        List<Class<?>> filterResult= DegradeUtil.filterDegradeClasses(convertResult);
        if (CollectionUtils.isEmpty(filterResult)){
            return  list.get(0);
        }
        // The exception fires only if the first kept class is not among the matched ones.
        return list.stream().filter(item-> item.getService().equals(filterResult.get(0))).findAny().orElseThrow(()-> new RuntimeException("sentinel downgrade result match failure"));
    }



}

/*
 * Sentinel init hook that ties degrade rules to one JSON file. It resolves the path, makes sure
 * the file exists, registers a refreshable readable source with DegradeRuleManager so edits to the
 * file replace the in-memory rules, and registers a writable source on the same path so rules
 * pushed through the transport are saved back to that file.
 */
package com.zalmevel.init;

import com.alibaba.csp.sentinel.datasource.FileRefreshableDataSource;
import com.alibaba.csp.sentinel.datasource.FileWritableDataSource;
import com.alibaba.csp.sentinel.datasource.ReadableDataSource;
import com.alibaba.csp.sentinel.datasource.WritableDataSource;
import com.alibaba.csp.sentinel.init.InitFunc;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;
import com.alibaba.csp.sentinel.transport.util.WritableDataSourceRegistry;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;

public class FileDataSourceInit implements InitFunc {

    private static final String RULE_PATH = "rule.path";

    private static final String DEGRADE_RULE_FILE = "degrade-rule.json";

    @Override
    public void init() throws Exception {
        String defaultRulePath = System.getProperty("user.home") + File.separator + "sentinel" + File.separator + "rules";
        // With rule.path=/opt/rules this gives /opt/rules/degrade-rule.json; unset, it gives
        // <user.home>/sentinel/rules/degrade-rule.json.
        String degradeRulePath = ObjectUtils.defaultIfNull(System.getProperty(RULE_PATH), defaultRulePath) + File.separator + DEGRADE_RULE_FILE;
        //规则文件不存在时先创建
        touchFileIfNotExists(degradeRulePath);
        // The anonymous TypeReference keeps the element type, so the parser builds DegradeRule
        // objects and not plain maps.
        ReadableDataSource<String, List<DegradeRule>> ds = new FileRefreshableDataSource<>(degradeRulePath,
                source -> JSON.parseObject(source, new TypeReference<List<DegradeRule>>() {
                })
        );
        // 将可读数据源注册至 DegradeRuleManager.
        // 这样当规则文件发生变化时，就会更新规则到内存。
        DegradeRuleManager.register2Property(ds.getProperty());

        // Uses the same path as the reader, so rules written here are read back by the refreshable
        // source.
        WritableDataSource<List<DegradeRule>> wds = new FileWritableDataSource<>(degradeRulePath, value -> encodeJson(value));
        WritableDataSourceRegistry.registerDegradeDataSource(wds);

    }
    /**
     * 如果不存在则新建文件
     *
     * @param filePath 文件路径
     */
    private void touchFileIfNotExists(String filePath) throws IOException {
        // Also creates missing parent directories; on an existing file it only updates the
        // modification time, leaving the rules unchanged.
        FileUtils.touch(new File(filePath));
    }

    private <T> String encodeJson(T t) {
        return JSON.toJSONString(t);
    }
}

// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.info.ServerCustomPackLoader (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.info;

import com.github.tartaricacid.touhoulittlemaid.client.resource.pojo.MaidModelInfo;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The maid models the server knows. */
public class ServerCustomPackLoader {
    public static final ModelInfos SERVER_MAID_MODELS = new ModelInfos();

    public static class ModelInfos {
        private final Map<String, MaidModelInfo> infos = new LinkedHashMap<>();

        public void putInfo(MaidModelInfo info) {
            infos.put(info.getModelId().toString(), info);
        }

        public Optional<MaidModelInfo> getInfo(String modelId) {
            return Optional.ofNullable(infos.get(modelId));
        }

        public Collection<MaidModelInfo> getModelInfos() {
            return infos.values();
        }
    }
}

/*
 * Registers a ForceTypeJavaBeanSerializer for each model and VO class in fastjson's global
 * SerializeConfig, so later serialization through the global config uses them. Registration
 * happens as a side effect of constructing an instance, and ModelIOConst does this in its static
 * initializer. Each put replaces whatever serializer the global config held for that class, so a
 * second instance simply registers fresh serializers.
 */
package com.vellelia.cms2.impl.buildin.modelio.fastjson;

import com.alibaba.fastjson.serializer.SerializeConfig;
import com.vellelia.cms2.impl.buildin.modelio.vo.BlockVO;
import com.vellelia.cms2.impl.buildin.modelio.vo.PageVO;
import com.vellelia.cms2.model.Action;
import com.vellelia.cms2.model.Block;
import com.vellelia.cms2.model.HtmlTmpl;
import com.vellelia.cms2.model.blocks.TmplBlock;
import com.vellelia.cms2.model.blocks.UrlBlock;

public class ForceTypeJavaBeanSerializerInitializer {
	
	public ForceTypeJavaBeanSerializerInitializer() {
		
		// 为各模型类注册强制类型的序列化器
		SerializeConfig.getGlobalInstance().put(HtmlTmpl.class, new ForceTypeJavaBeanSerializer(HtmlTmpl.class));
		// Block and its two subclasses each get their own entry because put keys the config by
		// exact class.
		SerializeConfig.getGlobalInstance().put(Block.class, new ForceTypeJavaBeanSerializer(Block.class));
		SerializeConfig.getGlobalInstance().put(TmplBlock.class, new ForceTypeJavaBeanSerializer(TmplBlock.class));
		SerializeConfig.getGlobalInstance().put(UrlBlock.class, new ForceTypeJavaBeanSerializer(UrlBlock.class));
		
		SerializeConfig.getGlobalInstance().put(Action.class, new ForceTypeJavaBeanSerializer(Action.class));
				
		SerializeConfig.getGlobalInstance().put(PageVO.class, new ForceTypeJavaBeanSerializer(PageVO.class));
		// Nested VO classes of PageVO also get their own entries.
		SerializeConfig.getGlobalInstance().put(PageVO.DeliveryVO.class, new ForceTypeJavaBeanSerializer(PageVO.DeliveryVO.class));
		SerializeConfig.getGlobalInstance().put(PageVO.UnbindedDeliveryVO.class, new ForceTypeJavaBeanSerializer(PageVO.UnbindedDeliveryVO.class));
		SerializeConfig.getGlobalInstance().put(BlockVO.class, new ForceTypeJavaBeanSerializer(BlockVO.class));
		
	}

}

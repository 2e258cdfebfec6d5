package cms2.designer;

import com.vellelia.cms2.core.ctx.CmsPageContext;
import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.impl.buildin.modelio.vo.BlockVO;
import com.vellelia.cms2.model.Block;
import com.vellelia.cms2.model.Page;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BlockToolkit {

  /**
   * <p>
   * To normalize a parameter of the html type.
   * </p>
   * <p>
   * This method modifies relative URLs in the given HTML text, specifically, modifies the URLs of
   * the uploaded images, to a relative URL with the application root as the prefix.<br>
   * </p>
   * 
   * @param paramKey the parameter key to work on
   */
  public static void NormalizeHtmlValue(String paramKey) {
    NormalizeParamValue(paramKey, "NormalizeHtmlValue");
  }

  /**
   * <p>
   * To normalize a parameter of the image type.
   * </p>
   * <p>
   * This method modifies relative URL of the given image, specifically, modifies URLs of the
   * uploaded images, to a relative URL with the application root as the prefix.<br>
   * </p>
   * 
   * @param paramKey the parameter key to work on
   */
  public static void NormalizeImageValue(String paramKey) {
    NormalizeParamValue(paramKey, "NormalizeImageValue");
  }

  /**
   * Looks up the named parameter on the current block, rewrites upload URLs in the current
   * delivery's value, and stores the result as a local attribute under the same key. It throws
   * when called outside a block, or when no parameter with that key has a non-null delivery value.
   */
  private static void NormalizeParamValue(String paramKey, String normalMethodName) {
    // A null key is turned into an empty string so equals() below never sees null.
    if (null == paramKey) paramKey = "";

    String paramValue = null;
    CmsPageContext pc = CmsRequestContext.getThreadInstance(CmsPageContext.class);
    Block block = pc.currentBlock();
    Page.Delivery delivery = pc.currentDelivery();
    if (null != block && null != delivery) {
      List<Block.Param> params = block.getParameters();
      for (Block.Param param : params) {
        String key = param.getKey();
        if (paramKey.equals(key)) {
          // The cast requires every matching block parameter to be a BlockVO.BlockParam.
          BlockVO.BlockParam blockParam = (BlockVO.BlockParam) param;
          String paramType = blockParam.getType();

          Map<String, String> deliveryParams = delivery.getParameters();
          paramValue = deliveryParams.get(key);

          // A match with no delivery value does not stop the loop; if no later match has a value,
          // the loop ends at the throw below.
          if (null != paramValue) {
            if (paramType.equals("html")) {
              // Only img tags whose src starts with exactly this relative prefix are rewritten,
              // and the old prefix is kept in a src-replaced-from attribute. With a relative root
              // of "/app", src="../a/cms/view-upload/upload/x.png" becomes
              // src="/app/a/cms/view-upload/upload/x.png".
              paramValue = StringUtils.replace(paramValue, "<img src=\"../a/cms/view-upload/upload/",
                  "<img src-replaced-from=\"../a/cms/view-upload/upload/\" src=\"" + pc.getRelContextRoot()
                      + "/a/cms/view-upload/upload/");
            }
            else if (paramType.equals("image")) {
              paramValue = StringUtils.replace(paramValue, "../a/cms/view-upload/upload/",
                  pc.getRelContextRoot() + "/a/cms/view-upload/upload/");
            }
            else {
              throw new RuntimeException("不支持的参数类型：" + paramType);
            }
            pc.setLocalAttr(paramKey, paramValue);
            return;
          }
        }
      }
      throw new RuntimeException(pc.getLocalPrefix() + " - 不存在参数：" + paramKey);

    }
    else throw new RuntimeException("公式 " + normalMethodName + "只能在 Block 中使用");

  }

}

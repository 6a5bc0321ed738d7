/*
 * Response for adding a favorite village: the outer ret check runs first, then the inner status
 * check.
 */
package com.qualatec.zhihuishequ.data;

public class AddFavoriteVillageResult extends BaseResult{  

      public InnerResult result;  
      
      public class InnerResult extends InnerBaseResult {
          public String result;
      }
      
      @Override
      public String getError(){
          // Once ret is "1", result must be present, because its getError is called directly.
          if(super.getError() != null)
              return super.getError();
          else
              return result.getError();
      }
}

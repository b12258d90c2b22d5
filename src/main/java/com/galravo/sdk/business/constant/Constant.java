/*
 * Supplies fixed Chinese option lists for insurance form pickers, together with string keys for
 * passing product details.
 */
package com.galravo.sdk.business.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Constant {
     public static final String INSURANCE_PRODUCT_CODE = "insurance_product_code";
     public static final String INSURANCE_PRODUCT_NAME = "insurance_product_name";
     public static final String INSURANCE_PRODUCT_TYPE = "insurance_product_type";
     public static final String INSURANCE_PRODUCT_TYPE_NAME = "insurance_product_type_name";


     public static List<String> getPaymentWayList() {
          // Arrays.asList returns a fixed-size list, so adding or removing items throws
          // UnsupportedOperationException; each call builds a new list.
          return Arrays.asList("趸缴", "年缴", "半年缴", "季缴", "月缴");
     }

     public static List<String> getPaymentPeriodUnitList() {
          return Arrays.asList("年", "岁");
     }

     public static List<String> getPaymentPeriodList() {
          // Yields 101 entries: "至终身" at index 0, then "1" to "100", so from index 1 the position
          // equals the number shown; a new mutable list is returned on each call.
          ArrayList<String> arrayList = new ArrayList<>();
          arrayList.add("至终身");
          for (int i = 1; i <= 100; i++) {
               arrayList.add(String.valueOf(i));
          }
          return arrayList;
     }

     public static List<String> getInsuranceDurationUnitList() {
          return Arrays.asList("年", "岁");
     }

     public static List<String> getInsuranceDurationList() {
          // Same 101-entry layout as getPaymentPeriodList, built separately on each call.
          ArrayList<String> arrayList = new ArrayList<>();
          arrayList.add("至终身");
          for (int i = 1; i <= 100; i++) {
               arrayList.add(String.valueOf(i));
          }
          return arrayList;
     }

     public static List<String> getIdTypeList() {
          return Arrays.asList("身份证", "户口本", "护照", "其他");
     }

     public static List<String> getGenderList() {
          return Arrays.asList("男", "女");
     }

     public static List<String> getRelationList() {
          return Arrays.asList("本人", "配偶", "父母", "子女", "其他");
     }

     public static List<String> getHasRelatedInsuranceList() {
          return Arrays.asList("是", "否");
     }

     public static List<String> getAffordabilityList() {
          return Arrays.asList("较好", "一定");
     }

     public static List<String> getInsureOneselfList() {
          return Arrays.asList("是", "否");
     }


     public static List<String> getInsuranceTabNameList() {
          return Arrays.asList("全部", "传统险", "分红险", "投连险", "万能险", "健康险", "医疗险", "意外险");
     }

     public static int[] getInsuranceTabNameIndex() {
          // Has eight entries, the same count as getInsuranceTabNameList.
          return new int[]{0, 12, 13, 14, 15, 16, 17, 18};
     }

     public static List<String> getRiskToleranceAssessmentResultsList() {
          return Arrays.asList("正常", "较好", "较差");
     }

     /**
      * Not final, so any code can reassign it at runtime.
      */
     public static int SIGNATURE_TYPE_ELECTRONIC = 1;

}

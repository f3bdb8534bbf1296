// Stand-in for the UC game SDK's OrderInfo: the order the pay page made, sent with events 7 and 8.
package cn.gundam.sdk.shell.open;

/**
 * This stub has no getters, unlike UC's OrderInfo, which offers getOrderId and others.
 */
public class OrderInfo {
    private String orderId;
    private String cpOrderId;
    private float orderAmount;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setOrderAmount(float orderAmount) {
        this.orderAmount = orderAmount;
    }

    @Override
    public String toString() {
        return "OrderInfo{orderId=" + orderId + ", cpOrderId=" + cpOrderId + ", orderAmount=" + orderAmount + "}";
    }
}

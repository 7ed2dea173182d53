package com.velbebex.prd.checkin.web_services_pojo;

import com.velbebex.prd.checkin.entity.Reward;

import java.util.List;

/**
 * The check-in service's reply: its status, its message and the customer's rewards.
 */
public class CheckInPojo {
    private String status;
    private String message;
    /**
     * Has no default, so this stays null unless it is set.
     */
    private List<Reward> rewards;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<Reward> getRewards() {
        return rewards;
    }
}

package com.galvinor.employee.firebase;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class IDService extends FirebaseInstanceIdService {

}

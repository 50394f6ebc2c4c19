// Stand-in for Google+ people: the signed-in person is the local Play Games player.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.model.people.Person;

public final class People {
    People() {
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        return new Person(Games.Players.getCurrentPlayer(client).getDisplayName());
    }
}
